/*
 * Shows a borderless dialog with a given icon and an install prompt for a package. Tapping either
 * the button or the icon tries to open that package's store page through a market: URI and then
 * closes the dialog. The activity and package name are kept in fields, and the listeners use them
 * through the effectively final parameter.
 */
package us.zaltevia.fakecall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class Earning2 {
    private Activity activity;
    private Dialog dialog;
    TextView button;
    private ImageView image;
    private String packageName;

    public void showDialog(Activity a, String packageName, Bitmap b) {
        dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.earning);
        // A transparent window background leaves only the layout's own shapes visible around the
        // content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.activity = a;
        this.packageName = packageName;
        button = dialog.findViewById(R.id.a);
        image = dialog.findViewById(R.id.iconmain);
        TextView install = dialog.findViewById(R.id.install);
        // The font is loaded from assets on every showDialog call. If "font.otf" is missing, this
        // throws before any listener is set.
        Typeface font = Typeface.createFromAsset(activity.getAssets(), "font.otf");
        install.setTypeface(font);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + packageName));
                    activity.startActivity(intent);
                } catch (Exception e) {
                }
                dialog.dismiss();
            }
        });
        image.setImageBitmap(b);
        // The icon repeats the button's action, so a tap on either one opens the same store page.
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + packageName));
                    activity.startActivity(intent);
                } catch (Exception e) {
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
