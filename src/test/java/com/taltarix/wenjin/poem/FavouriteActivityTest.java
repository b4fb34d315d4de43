/*
 * Marks three poems as favourites in the copied database, then checks that the favourite screen
 * lists them in reverse order of adding. It also checks that a search narrows the list and that
 * tapping the remaining row opens its detail, whose previous and next buttons step from poem to
 * poem.
 */
package com.taltarix.wenjin.poem;

import static com.taltarix.wenjin.poem.PoemDetailActivityTest.click;
import static com.taltarix.wenjin.poem.PoemDetailActivityTest.step;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.taltarix.wenjin.R;
import com.taltarix.wenjin.WenjinTestCase;
import com.taltarix.wenjin.db.SQLHelper;

import org.junit.Test;

public class FavouriteActivityTest extends WenjinTestCase {

	@Test
	public void listsAndSearchesFavouritesAndWalksThemInTheDetail() throws Exception {
		copyDatabase();
		for (long id : new long[] { 13, 4, 9 }) {
			SQLHelper.getInstance(app).addToFavourite(id);
		}
		FavouriteActivity fav = launch(FavouriteActivity.class);
		HorizontalListView list = (HorizontalListView) fav.findViewById(R.id.list);
		// Rows are added asynchronously, so the test waits for the child count rather than reading
		// the adapter at once.
		waitFor(() -> list.getChildCount() == 3);
		assertEquals("9 4 13", PoemListActivityTest.ids(list));
		((EditText) fav.findViewById(R.id.search_text)).setText("梅");
		click(fav, "搜索");
		waitFor(() -> list.getChildCount() == 1);
		// A drag of zero distance is a tap on the single remaining row.
		PoemListActivityTest.drag(list, 0, 0);
		PoemDetailActivity detail = launch(PoemDetailActivity.class, shadowOf(fav).getNextStartedActivity());
		waitFor(() -> "梅花".equals(PoemDetailActivityTest.title(detail)));
		step(detail, "下一首", "鹿柴");
		step(detail, "上一首", "梅花");
		step(detail, "上一首", "赤壁");
	}
}
