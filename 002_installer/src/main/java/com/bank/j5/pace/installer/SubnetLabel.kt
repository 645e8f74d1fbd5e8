/*
 * Turns a subnet into its label text, as a reusable function object.
 */
package com.bank.j5.pace.installer

internal object SubnetLabel : (CarFinder.Subnet) -> CharSequence {
    override fun invoke(n: CarFinder.Subnet) = n.label
}
