package com.teldedex.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Captures two ImageVectors, four Strings and three Booleans, which every invoke passes as they
 * are.
 */
public class OrdersScreenKtExternalSyntheticLambda6(
    imageVector: ImageVector,
    str: String,
    str2: String,
    imageVector2: ImageVector,
    str3: String,
    str4: String,
    z: Boolean,
    z2: Boolean,
    z3: Boolean,
    i: Int,
    i2: Int
) : Function2<Any?, Any?, Any?> {
    @JvmField public val `f$0`: ImageVector = imageVector
    @JvmField public val `f$1`: String = str
    @JvmField public val `f$2`: String = str2
    @JvmField public val `f$3`: ImageVector = imageVector2
    @JvmField public val `f$4`: String = str3
    @JvmField public val `f$5`: String = str4
    @JvmField public val `f$6`: Boolean = z
    @JvmField public val `f$7`: Boolean = z2
    @JvmField public val `f$8`: Boolean = z3
    @JvmField public val `f$9`: Int = i
    @JvmField public val `f$10`: Int = i2

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Strings and Booleans repeat, so a misordered argument compiles silently. The casts throw
        // if obj is not a Composer or obj2 is not an Int.
        return ordersScreenLambda6(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, obj as Composer, obj2 as Int)
    }
}
