/*
 * Declares an empty object with no members or behavior.
 */
package com.ibm.bluspark.example

object Sprint19HCatOLTP {

}
