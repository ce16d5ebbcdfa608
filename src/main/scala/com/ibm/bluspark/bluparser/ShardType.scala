/*
 * Declares a singleton object with no members, so it defines no values, types or methods.
 */
package com.ibm.bluspark.bluparser

object ShardType {
}
