package com.teldedex.app.ui.screens

import androidx.compose.runtime.Composer

/**
 * Has two Long and four String fields; swapping two of the same type still compiles.
 */
public class OrdersScreenKtExternalSyntheticLambda84(
    str: String,
    str2: String,
    j: Long,
    str3: String,
    str4: String,
    j2: Long,
    z: Boolean,
    i: Int,
    i2: Int
) : Function2<Any?, Any?, Any?> {
    @JvmField public val `f$0`: String = str
    @JvmField public val `f$1`: String = str2
    @JvmField public val `f$2`: Long = j
    @JvmField public val `f$3`: String = str3
    @JvmField public val `f$4`: String = str4
    @JvmField public val `f$5`: Long = j2
    @JvmField public val `f$6`: Boolean = z
    @JvmField public val `f$7`: Int = i
    @JvmField public val `f$8`: Int = i2

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // obj must be a Composer and obj2 a non-null Int, or the casts throw.
        return ordersScreenLambda84(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, obj as Composer, obj2 as Int)
    }
}
