package com.bank.j5.pace.data

import java.time.YearMonth

/** The totals for one calendar month. */
data class MonthSummary(val month: YearMonth, val totals: MonthTotals)
