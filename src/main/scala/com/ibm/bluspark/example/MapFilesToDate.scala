/*
 * Declares an empty class with no members or behaviour.
 */
package com.ibm.bluspark.example

class MapFilesToDate {}
