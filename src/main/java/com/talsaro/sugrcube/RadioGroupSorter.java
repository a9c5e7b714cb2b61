/*
 * Sorts radio groups in place by ascending getOrder. Collections.sort is stable, so groups with
 * equal order keep their existing relative order.
 */
package com.talsaro.sugrcube;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RadioGroupSorter {
	public static final int LANG_ORDER_FIRST = 0;
	public static final int LANG_ORDER_SECOND = 1;
	public static final int LANG_ORDER_THIRD = 2;

	public static void sort(List<RadioGroupItem> list) {
		Collections.sort(list,new Comparator<RadioGroupItem>() {
			@Override
			public int compare(RadioGroupItem lhs, RadioGroupItem rhs) {
				// Comparing with < and == instead of subtracting yields -1, 0 or 1 with no int
				// overflow for extreme order values.
				return (lhs.getOrder() < rhs.getOrder()) ? -1
						: ((lhs.getOrder() == rhs.getOrder()) ? 0 : 1);
			}
		});
	}	
}
