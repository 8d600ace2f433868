package com.nordalio.example;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nordalio.api.R;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiFooterView;
import com.nordalio.api.UgiInventory;
import com.nordalio.api.UgiInventoryDelegate;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.api.UgiServer;
import com.nordalio.api.UgiTag;
import com.nordalio.api.UgiTagCell;
import com.nordalio.api.UgiTitleView;
import com.nordalio.api.UgiUiActivity;
import com.nordalio.api.Util;

import java.util.Arrays;

/**
 * The SDK's example app: one screen with the SDK's title bar (and its reader status icon), the
 * tags an inventory finds as UgiTagCell rows, and a footer whose button starts and stops the
 * inventory. The SDK is created here with its default configuration UI, on the server named by
 * the extra EXTRA_SERVER_URL, and the connection to the reader opened.
 */
public class TagListActivity extends UgiUiActivity implements UgiInventoryDelegate, UgiInventoryDelegate.InventoryTagFoundListener {
    public static final String EXTRA_SERVER_URL = "serverUrl";

    private ArrayAdapter<UgiTag> tags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The SDK comes first: UgiUiActivity.onCreate tells it about this activity.
        if (Ugi.getSingleton() == null) {
            UgiServer.getSingleton().setServerUrlBase(getIntent().getStringExtra(EXTRA_SERVER_URL));
            Ugi.createSingleton(getApplicationContext());
            Ugi.getSingleton().openConnection();
        }
        super.onCreate(savedInstanceState);
        setTitle("Tags");

        // Resource id 0 is never inflated, because getView builds every row itself.
        tags = new ArrayAdapter<UgiTag>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows only ever come from this method, so a recycled view is always a UgiTagCell.
                UgiTagCell cell = (convertView != null) ? (UgiTagCell)convertView : new UgiTagCell(getContext(), null);
                UgiTag tag = getItem(position);
                cell.setTitle(tag.getEpc().toString());
                cell.setDetail("TID " + Util.byteArrayToString(tag.getTidBytes()));
                cell.setDisplayTag(tag);
                return cell;
            }
        };
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(tags);
        UgiTitleView title = new UgiTitleView(this, null);
        title.setId(R.id.ugi_title_view);
        UgiFooterView footer = new UgiFooterView(this, null);
        footer.setId(R.id.ugi_footer_view);

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(title);
        // Height 0 with weight 1 gives the list all the space left between the title and the
        // footer.
        screen.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        screen.addView(footer);
        setContentView(screen);
        // Runs after setContentView because it needs the footer; before any inventory it sets the
        // button to Start.
        inventoryStateChanged();
    }

    /** The footer's button starts an inventory, or stops the running one. */
    @Override
    public void inventoryStateChanged() {
        // The SDK calls this when an inventory starts or stops, so the button follows the running
        // state.
        UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
        if (inventory == null) {
            getFooterView().setCenter("Start", this::startInventory);
        } else {
            getFooterView().setCenter("Stop", inventory::stopInventory);
        }
    }

    private void startInventory() {
        // Cleared so that a new inventory lists only its own finds.
        tags.clear();
        // The type is the name's index in the library's list; a name that is not there gives -1.
        int type = Arrays.asList(UgiRfidConfiguration.getInventoryTypeNames()).indexOf("INVENTORY_DISTANCE");
        UgiRfidConfiguration configuration = UgiRfidConfiguration.forInventoryType(type);
        // Reads 4 to 12 bytes of TID per tag, which each row shows as its detail.
        configuration.minTidBytes = 4;
        configuration.maxTidBytes = 12;
        Ugi.getSingleton().startInventory(this, configuration);
    }

    @Override
    public void inventoryTagFound(UgiTag tag, UgiInventory.DetailedPerReadData[] perReadData) {
        tags.add(tag);
    }
}
