/*
 * Holds a single integer group type, which alone decides equality, hashing and copies.
 */
package com.oblebex.rider.data.remote.model

data class BetaGroupRsp(val groupType: Int)
