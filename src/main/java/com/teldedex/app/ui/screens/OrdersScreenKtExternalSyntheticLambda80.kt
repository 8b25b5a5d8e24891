package com.teldedex.app.ui.screens

import androidx.compose.runtime.Composer

/**
 * Values are fixed at construction, so a changed list or FinanceRange needs a new instance.
 */
public class OrdersScreenKtExternalSyntheticLambda80(
    str: String,
    str2: String,
    i: Int,
    i2: Int,
    i3: Int,
    list: List<*>,
    financeRange: FinanceRange,
    function1: Function1<*, *>,
    i4: Int,
    i5: Int
) : Function2<Any?, Any?, Any?> {
    @JvmField public val `f$0`: String = str
    @JvmField public val `f$1`: String = str2
    @JvmField public val `f$2`: Int = i
    @JvmField public val `f$3`: Int = i2
    @JvmField public val `f$4`: Int = i3
    @JvmField public val `f$5`: List<*> = list
    @JvmField public val `f$6`: FinanceRange = financeRange
    @JvmField public val `f$7`: Function1<*, *> = function1
    @JvmField public val `f$8`: Int = i4
    @JvmField public val `f$9`: Int = i5

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Five Int fields surround the list, so their order against ordersScreenLambda80 is not
        // checked by type.
        return ordersScreenLambda80(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, obj as Composer, obj2 as Int)
    }
}
