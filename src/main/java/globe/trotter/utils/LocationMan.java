/*
 * Picks a location provider for the caller, preferring GPS over network, and optionally shows a
 * short AppMsg notice while doing so. When both providers are off it shows a dialog that must be
 * answered. It offers the system location settings, or finishes the activity. In that case the
 * method returns null without waiting for the answer.
 */
package globe.trotter.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.devspark.appmsg.AppMsg;

import globe.trotter.bike.milano.R;

public class LocationMan {

  private Context ctx;
  private Activity act;
  private AppMsg.Style style;
  /**
   * Defaults to true; only the four-argument constructor can switch off the notice.
   */
  private boolean showMsg=true;

  public LocationMan(Activity act, Context ctx, int color){
    this.ctx = ctx;
    this.act = act;
    style = new AppMsg.Style(AppMsg.LENGTH_SHORT, color);
  }

  public LocationMan(Activity act, Context ctx, int color, boolean showMsg){
    this.ctx = ctx;
    this.act = act;
    this.showMsg = showMsg;
    style = new AppMsg.Style(AppMsg.LENGTH_SHORT, color);
  }

  public String locationTypeRequest(LocationManager locationManager)
  {
    String provider = null;

    boolean gps_enabled=false;
    boolean network_enabled=false;

    // The provider states are read from a LocationManager obtained through ctx.
    LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

    try{
      // Any exception leaves the flag false, so that provider counts as disabled.
      gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }catch(Exception ex){}

    try{
      network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }catch(Exception ex){}

    // The notice appears whatever the outcome, even when no provider is on.
    if(showMsg){
      AppMsg appMsg = AppMsg.makeText(act, R.string.toast_position, style);
      appMsg.show();
    }
    if(gps_enabled){
      provider = LocationManager.GPS_PROVIDER;
      Log.i("PROVIDER","GPS");}
    else if(network_enabled){
      provider = LocationManager.NETWORK_PROVIDER;
      Log.i("PROVIDER","NETWORK");
    }

    if(!gps_enabled && !network_enabled)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
      builder.setTitle(R.string.attenzione);
      // setCancelable(false) means back or an outside tap cannot dismiss the dialog; the user must
      // pick one of the two buttons.
      builder.setMessage(R.string.dialog_pos).setCancelable(false)
      .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ctx.startActivity(i);
      }
      })
      .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          act.finish();
        }
      });
      AlertDialog alert = builder.create();
      alert.show();
    }

    return provider;  		
  }

}
