/*
 * Tests ResultUtils joining two row lists on a key under each ResultMode, then sorting and paging
 * the merged values. Rows are String pairs of key and value. The merge concatenates the two
 * values, using "-" for a missing side, so each output shows at a glance which side matched.
 */
package com.calnotor.omd.common.util;

import static org.junit.Assert.assertEquals;

import com.calnotor.omd.common.util.result.ResultMode;
import com.calnotor.omd.common.util.result.ResultSort;
import com.calnotor.omd.common.util.result.ResultUtils;

import org.junit.Test;

public class ResultUtilsTest {
	private static ResultUtils<String[], String[], String> utils(ResultMode mode) {
		// Natural string order sorts the merged results, so "-4" comes before "a1".
		ResultSort<String> sort = new ResultSort<String>() {
			@Override
			public int onCompare(String source, String target) {
				return source.compareTo(target);
			}
		};
		ResultUtils<String[], String[], String> utils = new ResultUtils<String[], String[], String>(mode, sort) {
			@Override
			public String getSourceJoinKey(String[] row) {
				return row[0];
			}

			@Override
			public String getTargetJoinKey(String[] row) {
				return row[0];
			}

			@Override
			public String onRowMerge(String[] source, String[] target) {
				return (source == null ? "-" : source[1]) + (target == null ? "-" : target[1]);
			}
		};
		// Source key k1 has two rows (b and a) and k3 has no match; target k4 has no match either,
		// so the inner join yields a1, b1, c2.
		utils.addRowSource(new String[] { "k1", "b" });
		utils.addRowSource(new String[] { "k1", "a" });
		utils.addRowSource(new String[] { "k2", "c" });
		utils.addRowSource(new String[] { "k3", "z" });
		utils.addRowTarget(new String[] { "k1", "1" });
		utils.addRowTarget(new String[] { "k2", "2" });
		utils.addRowTarget(new String[] { "k4", "4" });
		return utils;
	}

	@Test
	public void innerJoinSortsAndPages() {
		ResultUtils<String[], String[], String> utils = utils(ResultMode.INNER_JOIN);
		assertEquals("[a1, b1, c2]", utils.getResult().toString());
		StringBuffer total = new StringBuffer();
		// Page 2 of size 2 holds only the third row, while total receives the full count of 3.
		assertEquals("[c2]", utils.getResult(2, 2, total).toString());
		assertEquals("3", total.toString());
		// page 0 is not a page: the whole result comes back
		assertEquals("[a1, b1, c2]", utils.getResult(0, 2, null).toString());
	}

	@Test
	public void outerJoinsKeepTheUnmatchedRows() {
		// Left join adds z- for the unmatched k3, right join adds -4 for k4, and full join adds
		// both.
		assertEquals("[a1, b1, c2, z-]", utils(ResultMode.LEFT_JOIN).getResult().toString());
		assertEquals("[-4, a1, b1, c2]", utils(ResultMode.RIGHT_JOIN).getResult().toString());
		assertEquals("[-4, a1, b1, c2, z-]", utils(ResultMode.FULL_JOIN).getResult().toString());
	}
}
