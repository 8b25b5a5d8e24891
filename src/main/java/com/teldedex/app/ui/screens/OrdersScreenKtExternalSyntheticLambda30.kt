package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import com.teldedex.app.model.ProviderBalance

/**
 * Holds twenty-one values fixed at construction. Every invoke passes the same values, along with
 * the caller's Composer and Int, so showing different data needs a new instance.
 */
public class OrdersScreenKtExternalSyntheticLambda30(
    paddingValues: PaddingValues,
    list: List<*>,
    ordersMode: OrdersMode,
    function0: Function0<*>,
    function1: Function1<*, *>,
    function12: Function1<*, *>,
    function3: Function3<*, *, *, *>,
    function4: Function4<*, *, *, *, *>,
    function42: Function4<*, *, *, *, *>,
    function13: Function1<*, *>,
    function14: Function1<*, *>,
    function15: Function1<*, *>,
    providerBalance: ProviderBalance,
    str: String,
    z: Boolean,
    function02: Function0<*>,
    function16: Function1<*, *>,
    function32: Function3<*, *, *, *>,
    i: Int,
    i2: Int,
    i3: Int
) : Function2<Any?, Any?, Any?> {
    @JvmField public val `f$0`: PaddingValues = paddingValues
    @JvmField public val `f$1`: List<*> = list
    @JvmField public val `f$2`: OrdersMode = ordersMode
    @JvmField public val `f$3`: Function0<*> = function0
    @JvmField public val `f$4`: Function1<*, *> = function1
    @JvmField public val `f$5`: Function1<*, *> = function12
    @JvmField public val `f$6`: Function3<*, *, *, *> = function3
    @JvmField public val `f$7`: Function4<*, *, *, *, *> = function4
    @JvmField public val `f$8`: Function4<*, *, *, *, *> = function42
    @JvmField public val `f$9`: Function1<*, *> = function13
    @JvmField public val `f$10`: Function1<*, *> = function14
    @JvmField public val `f$11`: Function1<*, *> = function15
    @JvmField public val `f$12`: ProviderBalance = providerBalance
    @JvmField public val `f$13`: String = str
    @JvmField public val `f$14`: Boolean = z
    @JvmField public val `f$15`: Function0<*> = function02
    @JvmField public val `f$16`: Function1<*, *> = function16
    @JvmField public val `f$17`: Function3<*, *, *, *> = function32
    @JvmField public val `f$18`: Int = i
    @JvmField public val `f$19`: Int = i2
    @JvmField public val `f$20`: Int = i3

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Order must match ordersScreenLambda30 exactly: the six Function1 fields share one type,
        // so a swap still compiles but wires the wrong callback. obj must be a Composer and obj2 a
        // non-null Int, or the casts throw.
        return ordersScreenLambda30(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, this.`f$20`, obj as Composer, obj2 as Int)
    }
}
