// Stand-in for the Bouncy library's BouncyRecyclerView (not served here): a plain RecyclerView
// without the overscroll bounce.
package com.factor.bouncy

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class BouncyRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs)
