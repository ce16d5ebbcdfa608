package com.ibm.bluspark.oltp.obselete

// TODO: needs to be fleshed out and may be two levels exception and reportable error
trait OLTPError
