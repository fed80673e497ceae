/*
 * Opens the database through DBHelper and checks the seed: first the total and distinct model
 * counts, then one model's two rows field by field in insertion order.
 */
package com.elvotro.android.model;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	@Test
	public void openingSeedsEveryRow() {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor count = db.rawQuery("select count(*), count(distinct modelnumber) from TB_PHONE_PARAMETER", null);
		count.moveToFirst();
		assertEquals(97, count.getInt(0));
		// 97 rows against 87 distinct model numbers means ten rows are extra rows of models
		// already present.
		assertEquals(87, count.getInt(1));
		Cursor rows = db.rawQuery("select * from TB_PHONE_PARAMETER where modelnumber = ? order by rowid",
				new String[] {"HUAWEI T8830PRO"});
		assertEquals(2, rows.getCount());
		rows.moveToFirst();
		assertEquals("HUAWEI T8830PRO|4.0.4|200|0|8000|8000|1|0|0|8000|8000|1|85|0|0|0", row(rows));
		rows.moveToNext();
		assertEquals("HUAWEI T8830PRO|4.0.4|300|0|16000|16000|2|0|0|16000|16000|1|85|1|0|0", row(rows));
	}

	/**
	 * Joins every column in table order with '|', reading each as text since all columns are text.
	 */
	private static String row(Cursor cursor) {
		String[] values = new String[cursor.getColumnCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = cursor.getString(i);
		}
		return String.join("|", values);
	}
}
