package com.bank.j5.pace.installer

/**
 * Function object returning a subnet's label as a CharSequence.
 */
internal object FindCarLabel : (CarFinder.Subnet) -> CharSequence {
    override fun invoke(it: CarFinder.Subnet): CharSequence = it.label
}
