package com.ibm.bluspark.oltp.obselete

// Placeholder for the description of a table's schema.
class TableSchema {
}
