package com.dralenor.mytodos.models

/**
 * A user's profile record; the database stores its three properties as the children of
 * Users/<uid>.
 */
class User(val username: String, val email: String, val image: String)
