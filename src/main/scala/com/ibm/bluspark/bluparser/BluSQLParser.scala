/*
 * Declares a parameterless class with no members, so its instances hold no state and offer no
 * behavior.
 */
package com.ibm.bluspark.bluparser

class BluSQLParser {

}
