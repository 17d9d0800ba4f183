/*
 * Click handler that opens the formatChangeFAQ region setting as a URL through WebStoreActivity.
 */
package app.resources;

import android.content.Context;
import android.content.DialogInterface;

import com.draratro.drbd.mobile.reader.librarycode.activities.WebStoreActivity;
import com.draratro.drbd.reader.android.region.RegionSettingsFactory;

public final class FormatChangeFaqListener implements DialogInterface.OnClickListener
{
    public final Context context;
    
    public FormatChangeFaqListener(final Context context) {
        this.context = context;
    }
    
    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
        // The URL is looked up again on each click, and which button was pressed is not checked.
        WebStoreActivity.launchUrl(this.context, RegionSettingsFactory.getInstance().getStringValue("formatChangeFAQ"));
    }
}
