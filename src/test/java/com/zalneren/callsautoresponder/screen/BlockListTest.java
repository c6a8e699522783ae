/*
 * Exercises the block list of one status: adding a single number and a number range through a type
 * dialog and the form each type opens, then deleting checked rows in delete mode. It also checks
 * the stored form of each entry. The second test checks that the type dialog goes back to its
 * first choice after a cancelled range form. addWithType picks a type by its index in the dialog's
 * list and confirms. layout gives a list view a fixed size so its rows exist to be clicked.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import static com.zalneren.callsautoresponder.screen.Screens.clickMenu;
import static com.zalneren.callsautoresponder.screen.Screens.latest;
import static com.zalneren.callsautoresponder.screen.Screens.ok;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The block list of a status, opened from the edit screen. */
public class BlockListTest extends AppTestBase {

    @Test
    public void addNumberAddRangeAndDeleteInDeleteMode() {
        // The status is whichever one the profile with id -10 holds.
        int statusId = DbHandler.getInstance(app).getProfile(-10, false).getStatusId();
        BlockList screen = Robolectric.buildActivity(BlockList.class,
                new Intent(app, BlockList.class).putExtra("status_id", statusId)).setup().get();

        // A single number: the dialog's first type is preselected.
        addWithType(screen, 0);
        // Type 0 shows the single-number form.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add_block_number_layout).getVisibility());
        ((EditText) screen.findViewById(R.id.block_number)).setText("+1 (555) 123-4567");
        screen.findViewById(R.id.add_block_number).performClick();

        // A range: the dialog's second type.
        addWithType(screen, 1);
        // Type 1 shows the range form.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add_block_range_layout).getVisibility());
        ((EditText) screen.findViewById(R.id.start_block_range)).setText("555-0100");
        ((EditText) screen.findViewById(R.id.end_block_range)).setText("555-0199");
        screen.findViewById(R.id.add_block_range).performClick();

        // Stored in the form StatusHandler compares the caller's number in.
        ArrayList<BlockData> rows = DbHandler.getInstance(app).getBlockListData(statusId);
        assertEquals(2, rows.size());
        // Only digits are kept: "+1 (555) 123-4567" is stored as 15551234567, and 555-0100 as
        // 5550100. Rows come back in the order they were added.
        assertEquals("15551234567", rows.get(0).getPhone());
        assertEquals("5550100", rows.get(1).getStartRange());
        assertEquals("5550199", rows.get(1).getEndRange());
        ListView list = (ListView) screen.findViewById(R.id.block_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.main_button_layout).getVisibility());

        // Delete mode: check the number's row, delete the checked rows.
        clickMenu(screen, R.string.menu_delete_mode);
        // The list is laid out before the item click, since the click uses the row's child view,
        // which exists only after layout.
        layout(list);
        shadowOf(list).performItemClick(0);
        clickMenu(screen, R.string.menu_delete_checked);
        rows = DbHandler.getInstance(app).getBlockListData(statusId);
        assertEquals(1, rows.size());
        // Only the range is left, so row 0 checked in delete mode was the single number.
        assertEquals("5550100", rows.get(0).getStartRange());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void typeDialogOkWithoutTapAddsTheTypeItShowsChecked() {
        BlockList screen = Robolectric.buildActivity(BlockList.class,
                new Intent(app, BlockList.class).putExtra("status_id", 1)).setup().get();
        addWithType(screen, 1);
        // The range form is cancelled so the next opening of the type dialog shows its default
        // choice.
        screen.findViewById(R.id.cancel_add_range_btn).performClick();

        // The dialog opens with "single number" checked again; OK alone opens the number form.
        screen.findViewById(R.id.add_btn).performClick();
        // Position 0, the single-number type, is checked again even though 1 was picked last time.
        assertEquals(0, latest().getListView().getCheckedItemPosition());
        ok();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add_block_number_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.add_block_range_layout).getVisibility());
    }

    private void addWithType(BlockList screen, int type) {
        screen.findViewById(R.id.add_btn).performClick();
        ListView types = latest().getListView();
        layout(types);
        // Index 0 is the single number and index 1 is the range, as the form visibility checks in
        // the first test show.
        shadowOf(types).performItemClick(type);
        ok();
    }

    private static void layout(View view) {
        idle();
        // Measuring and laying out at exactly 480 by 800 gives the view a size, so it creates its
        // row views.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }
}
