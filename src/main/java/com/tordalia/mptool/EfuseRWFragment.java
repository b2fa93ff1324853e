/*
 * Offers reads and writes of the efuse map through driver commands built from three text fields
 * (offset, length, value) and the stored interface name. Each button checks its fields with
 * checkInput, puts one command in mExecCmdList and calls StartProcessing, which shows a progress
 * dialog and runs the list on a background thread. The worker posts the joined output to mHandler.
 * For a map read, the handler pulls the hex bytes out into the value field, and in every case it
 * shows the raw output. The three fields are restored from preferences when the view is created
 * and saved back, after cleanup by checkInput, on each pause.
 */
package com.tordalia.mptool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tordalia.R;
import com.tordalia.main.RtwprivCmdParser;

import java.util.ArrayList;

public class EfuseRWFragment extends Fragment { /** LOG TAG */
   public static final String TAG = "EfuseRWFragment";
   /** index for valid length and value array */
   private static final int LENGTH_FIELD = 2;
   /**
    * These indexes are passed to checkInput, and any value other than VALUE_FIELD or LENGTH_FIELD
    * is treated as the offset field by its default case.
    */
   private static final int VALUE_FIELD = 1;
   private static final int OFFSET_FIELD = 0;
   /** commands to execute */
   private ArrayList<String> mExecCmdList = new ArrayList<String>();
   /** progress dialog */
   private ProgressDialog mPgrsDialog = null;
   /** reference to the main layout view */
   private View mSettingView;
   /**
    * The shared "mp_settings" file, which holds the interface name and the last offset, length and
    * value entered here.
    */
   private SharedPreferences   mPref;



   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
      // Inflate the layout for this fragment
      mSettingView = inflater.inflate(R.layout.efuse_rw, container, false);
      mPref = getActivity().getSharedPreferences("mp_settings", Context.MODE_PRIVATE);
      initEditViews(mSettingView);
      initEfuseButtons(mSettingView);
      initMapRawButtons(mSettingView);
      return mSettingView;
   }

   @Override
   public void onPause() {
      super.onPause();
      SharedPreferences.Editor editor = mPref.edit();
      // With showDialog false, no warning opens during pause; an empty or invalid field is saved
      // as an empty string, and each field is also rewritten with "0x" removed.
      String offset = checkInput(OFFSET_FIELD, false);
      editor.putString("efuse_offset", offset);
      String length = checkInput(LENGTH_FIELD, false);
      editor.putString("efuse_length", length);
      String value = checkInput(VALUE_FIELD, false);
      editor.putString("efuse_value", value);
      editor.commit();
   }

 

 

   /**
    * Refills the three fields from the values saved in onPause; a missing key yields an empty
    * field.
    */
   private void initEditViews(final View setting_view) {
      EditText offset_et;
      EditText length_et;
      EditText value_et;

      String offset = mPref.getString("efuse_offset", "");
      offset_et = (EditText) setting_view.findViewById(R.id.et_efuserw_offset_txt);
      offset_et.setText(offset);

      String length = mPref.getString("efuse_length", "");
      length_et = (EditText) setting_view.findViewById(R.id.et_efuserw_length_txt);
      length_et.setText(length);

      String value = mPref.getString("efuse_value", "");
      value_et = (EditText) setting_view.findViewById(R.id.et_efuserw_value_txt);
      value_et.setText(value);
    }

   private void initEfuseButtons(final View setting_view) {
      Button read_btn = (Button) setting_view.findViewById(R.id.btn_efuserw_read);
      read_btn.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            String ifname = mPref.getString("ifname", "").trim();

            if (!ArticleActivity.checkIfName(ifname, setting_view) ||
               !ArticleActivity.checkWiFi(setting_view))
               return;

            // On any failure, checkInput shows its warning and returns an empty string, so an
            // empty result simply ends the click.
            String offset = checkInput(OFFSET_FIELD, true);
            if (offset.length()==0)
               return;

            String length = checkInput(LENGTH_FIELD, true);
            if (length.length()==0)
               return;

            // This cannot throw: checkInput allows only decimal digits here, at most nine after
            // leading zeros, so the value fits an int.
            int dec_len = Integer.parseInt(length);

            mExecCmdList.clear();

            // Example: offset "1A" and length "0010" give a command ending in "efuse_get
            // rmap,1A,16", because parseInt drops the leading zeros.
            String cmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " efuse_get rmap," +
               offset + "," + dec_len;
            mExecCmdList.add(cmd);

            StartProcessing();
         }
      });

      Button write_btn = (Button) setting_view.findViewById(R.id.btn_efuserw_write);
      write_btn.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            String ifname = mPref.getString("ifname", "").trim();

            if (!ArticleActivity.checkIfName(ifname, setting_view) ||
               !ArticleActivity.checkWiFi(setting_view))
               return;

            String offset = checkInput(OFFSET_FIELD, true);
            if (offset.length()==0)
               return;

            // A write does not read the length field; only the offset and value are checked and
            // sent.
            String value = checkInput(VALUE_FIELD, true);
            if (value.length()==0)
               return;

            mExecCmdList.clear();

            // Example: offset "0x1A" and value "0xAB" are cleaned by checkInput into a command
            // ending in "efuse_set wmap,1A,AB".
            String cmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " efuse_set wmap," +
               offset + "," + value;
            mExecCmdList.add(cmd);

            StartProcessing();
         }
      });
        }

   private void initMapRawButtons(final View setting_view) {
      Button read_map_btn = (Button) setting_view.findViewById(R.id.btn_efuserw_read_map);
      read_map_btn.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            String ifname = mPref.getString("ifname", "").trim();

            if (!ArticleActivity.checkIfName(ifname, setting_view) ||
               !ArticleActivity.checkWiFi(setting_view))
               return;

            // These two reads take no field input, so only the interface name and the Wi-Fi state
            // are checked.
            mExecCmdList.clear();

            String cmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " efuse_get realmap";
            mExecCmdList.add(cmd);

            StartProcessing();
         }
      });

      Button read_raw_btn = (Button) setting_view.findViewById(R.id.btn_efuserw_read_raw);
      read_raw_btn.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            String ifname = mPref.getString("ifname", "").trim();

            if (!ArticleActivity.checkIfName(ifname, setting_view) ||
               !ArticleActivity.checkWiFi(setting_view))
               return;

            mExecCmdList.clear();

            String cmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " efuse_get realraw";
            mExecCmdList.add(cmd);

            StartProcessing();
         }
      });
   }

   /**
    * Reads one field, trims it, removes every "0x" or "0X", writes the cleaned text back into the
    * field, and returns that text if it passes the field's check. It returns "" when the field is
    * empty or fails the check, and shows a warning dialog with the field's message only when
    * showDialog is true.
    */
   public String checkInput(int field_type, boolean showDialog)
   {
      int input_id;
      int not_found_id;
      int invalid_id;

      switch (field_type)
      {
      case OFFSET_FIELD:
      // Unknown field types fall through to this case and are checked as an offset.
      default:
         input_id = R.id.et_efuserw_offset_txt;
         not_found_id = R.string.efuserw_offset_not_found;
         invalid_id = R.string.efuserw_offset_invalid_hex;
         break;
      case VALUE_FIELD:
         input_id = R.id.et_efuserw_value_txt;
         not_found_id = R.string.efuserw_value_not_found;
         invalid_id = R.string.efuserw_value_invalid_hex;
         break;
      case LENGTH_FIELD:
         input_id = R.id.et_efuserw_length_txt;
         not_found_id = R.string.efuserw_length_not_found;
         invalid_id = R.string.efuserw_length_invalid_dec;
         break;
      }

      EditText input_et = null;
      boolean isHexOrDec = false;
      String input;

      input_et = (EditText) mSettingView.findViewById(input_id);
      // Every occurrence is removed, not only a leading one: "1A0x2" becomes "1A2".
      input = input_et.getText().toString().trim().
            replace("0x", "").replace("0X", "");
      // The field is rewritten even when the check then fails, so the user sees the stripped text.
      input_et.setText(input);
      if (input.length() == 0)
      {
         if (showDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mSettingView.getContext());
            builder.setTitle(R.string.dialog_title_warning);
            builder.setMessage(not_found_id);

            DialogInterface.OnClickListener OkClick =
                                new DialogInterface.OnClickListener() {
                        // The button only closes the dialog; show does not block, so the caller
                        // has already received "" and stopped.
                        public void onClick(DialogInterface dialog, int which) { };
                    };

            builder.setNeutralButton(R.string.ok_button, OkClick);
            builder.show();
         }

         input = "";
      }
      else {
         switch (field_type)
         {
         case LENGTH_FIELD:
            // The length is decimal only, so "0x10" is read as "10" and "1A" is rejected; more
            // than nine digits after leading zeros would not fit an int and are rejected too.
            isHexOrDec = input.matches("^0*[0-9]{1,9}$");
            break;
         default:
            // Offset and value accept hex digits in either case, with no limit on length.
            isHexOrDec = input.matches("^[0-9A-Fa-f]+$");
            break;
         }

         if (!isHexOrDec)
         {
            if (showDialog) {
               AlertDialog.Builder builder = new AlertDialog.Builder(mSettingView.getContext());
               builder.setTitle(R.string.dialog_title_warning);
               builder.setMessage(invalid_id);

               DialogInterface.OnClickListener OkClick =
                                   new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) { };
                       };

               builder.setNeutralButton(R.string.ok_button, OkClick);
               builder.show();
            }

            // An invalid entry is returned as "" just like an empty one, so callers cannot tell
            // the two cases apart.
            input = "";
         }
      }

      return input;
   }

   /**
    * Dismisses any earlier dialog, shows a new one that cannot be cancelled, and starts the worker
    * with mHandler so that results come back to the UI thread.
    */
   public void StartProcessing() {
      if (mPgrsDialog != null) mPgrsDialog.dismiss();

      mPgrsDialog = ProgressDialog.show(mSettingView.getContext(),
            mSettingView.getContext().getString(R.string.dialog_processing_title),
            mSettingView.getContext().getString(R.string.dialog_processing_content), true,
            false);

      // start a background thread
      new Thread(new ProgressThread(mHandler)).start();
   }

   /**
    * Runs mExecCmdList in order off the UI thread and posts under "result" either the joined
    * output or, on failure, the output so far plus the exception.
    */
   private class ProgressThread implements Runnable {
      // Class constructor
      ProgressThread(Handler h) {
         mHdlr = h;
      }

      @Override
      public void run() {
         synchronized (this) {
            String output = "";
            try {
               long startTime = SystemClock.uptimeMillis();
               for (int i=0; i<mExecCmdList.size(); i++) {
                  // Each button here queues exactly one command, so this loop runs once per click.
                  output += RtwprivCmdParser.runCmd(mExecCmdList.get(i));
               }
               // The result shows no sooner than one second after the start.
               long elapsedTime = SystemClock.uptimeMillis() - startTime;
               // Example: a command that returns after 250 ms is followed by a 750 ms sleep before
               // the message is sent.
               if (elapsedTime<1000) {
                  try {
                     // sleep minimum 1 second
                     Thread.sleep(1000-elapsedTime);
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                  }
               }
               // send message to main thread
               Message msg = mHdlr.obtainMessage();
               Bundle b = new Bundle();
               b.putString("result", output);
               msg.setData(b);
               mHdlr.sendMessage(msg);

            } catch (Exception e) {
                Log.e(TAG, "Exception!!!"+e.getMessage());
                // The failure is shown in place of the result.
                Message msg = mHdlr.obtainMessage();
                Bundle b = new Bundle();
                b.putString("result", output + e);
                msg.setData(b);
                mHdlr.sendMessage(msg);
            } finally {
               // This always runs, even after an exception, so the dialog is always closed.
               mPgrsDialog.dismiss();
            }
         }
      }

      Handler mHdlr;

   }
   // Handler that receives messages from the thread
   final Handler mHandler = new Handler()
   {
      @Override
      public void handleMessage(Message msg)
      {
         TextView result_tv = (TextView) mSettingView.findViewById(R.id.tv_efuserw_result);
         String output = msg.getData().getString("result");
             
         if (output != null) {
            try {
               // locate 'efuse_get rmap' cmd
               int start_rmap = output.indexOf("efuse_get rmap");

               // locate 'efuse_get:' part
               int start_efuse = output.indexOf("efuse_get:");

               // Parsing happens only when the output contains both the read-map command text and
               // the "efuse_get:" marker; any other output is only displayed.
               if (start_rmap==-1 || start_efuse==-1)
               {
                  // skip error msg
               }
               else {
                  // Everything after the first "efuse_get:" is taken, so "efuse_get: 0x12 0x34 "
                  // becomes "0x12 0x34" after trimming.
                  int start = start_efuse + "efuse_get:".length();
                  
                  String strip_out = output.substring(start).trim();
                  // split string by space
                  String[] efuseValues = strip_out.split(" ");

                  // combine value...
                  String value = "";
                  // Splitting on single spaces leaves empty pieces where spaces repeat, and these
                  // are skipped; for example "0x12  0x34" yields "12" and "34", which are joined
                  // as "1234".
                  for (int j=0; j<efuseValues.length; j++)
                  {
                     if (efuseValues[j].length() != 0)
                     {
                        efuseValues[j] = efuseValues[j].replaceAll("0x", "");
                        // make sure value is hexadecimal.
                        Integer.parseInt(efuseValues[j], 16);
                        // The parseInt above throws NumberFormatException for a piece that is not
                        // hex or whose value does not fit an int, and that ends the loop before
                        // the value field is set.
                        value += efuseValues[j];
                     }   
                  }

                  value = value.trim();

                  {
                           // The value field is set only when every piece has passed the hex
                           // check.
                           EditText input_et = (EditText) mSettingView.findViewById(R.id.et_efuserw_value_txt);
                           input_et.setText(value);
                        }

               }
            }
            catch (NumberFormatException e)
            {
               Log.e(TAG, "NumberFormatException!!!");
               // When a piece is bad, the value field keeps its old text and a toast reports the
               // format error.
               Toast.makeText(mSettingView.getContext(), R.string.invalid_format, Toast.LENGTH_SHORT).show();
            }
         }

            // This is reached for every message, so the full raw output appears whether or not it
            // was parsed.
            result_tv.setMovementMethod(new ScrollingMovementMethod());
            result_tv.setText(output);
      }
   };

}
