package com.nordalio.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

/**
 * Optional base activity used by apps using the Ugi UI helper classes 
 */
public abstract class UgiUiActivity extends Activity implements UgiUiUtil.UiDelegate {

   private int themeColor = Color.parseColor("#446bcd");
   private int textColorOnThemeColor = Color.WHITE;
   
   private boolean disconnectedStarted;
   private boolean resumed;
   private boolean displayDialogIfDisconnected;
   private boolean displayDialogIfDisconnectedEvenIfNotRunningInventory;
   
   /**
    * Return true if the Ugi.activityOnCreate should handle screen rotation.
    */
   public boolean ugiShouldHandleRotation() {
      return true;
   }
   
   /**
    * Determines whether or not a tablet will allow rotation.
    */
   public boolean ugiAllowRotationOnTablet() {
      return true;
   }
   
   /**
    * Returns true if the onResume() method has been called and the onPause() method has not.
    */
   public boolean isActive() {
      return resumed;
   }
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Rotation handling is decided by the two overridable hooks, so subclasses change it by
      // overriding them rather than this method.
      Ugi.getSingleton().activityOnCreate(this, ugiShouldHandleRotation(), ugiAllowRotationOnTablet());
      // The window feature must be requested before any content is set, so subclasses must call
      // setContentView only after super.onCreate().
      requestWindowFeature(Window.FEATURE_NO_TITLE);
   }
   
   @Override
   public void onDestroy() {
      // The library is told first, then the platform runs its own teardown.
      Ugi.getSingleton().activityOnDestroy(this);
      super.onDestroy();
      // This is set by finish(Runnable), and it runs only once the activity is really destroyed.
      // finishToRootOrSpecificActivity relies on this to unwind one activity at a time.
      if(finishCompletion != null) {
         finishCompletion.run();
      }
   }
   
   @Override
   public void onResume() {
      // This is set before any listener or dialog update, because updateDisconnectedDialog only
      // shows the alert while resumed is true.
      resumed = true;
      Ugi.getSingleton().activityOnResume(this);
      super.onResume();
      
      UgiUiUtil.setUiDelegate(this);
      // Listeners are added on every resume and removed in onPause, so only the visible activity
      // receives state changes.
      objFromAddConnectionStateListener = Ugi.getSingleton().addConnectionStateListener(new Ugi.ConnectionStateListener() {
         @Override
         public void connectionStateChanged(Ugi.ConnectionStates connectionState) {
            UgiUiActivity.this.connectionStateChanged();
         }
      });
      objFromAddInventoryStateListener = Ugi.getSingleton().addInventoryStateListener(new Runnable() {
         @Override
         public void run() {
            // The dialog is refreshed before the subclass hook, because starting or pausing an
            // inventory can change whether the alert is shown.
            updateDisconnectedDialog();
            UgiUiActivity.this.inventoryStateChanged();
         }
      });
      updateThemeColorsInChildren();
      updateDisconnectedDialog();
   }
   
   @Override
   public void onPause() {
      // This is cleared before updateDisconnectedDialog, so any alert this activity started is
      // stopped while it is paused.
      resumed = false;
      Ugi.getSingleton().activityOnPause(this);
      
      updateDisconnectedDialog();
      
      Ugi.getSingleton().removeConnectionStateListener(objFromAddConnectionStateListener);
      objFromAddConnectionStateListener = null;
      
      Ugi.getSingleton().removeInventoryStateListener(objFromAddInventoryStateListener);
      objFromAddInventoryStateListener = null;
      
      // The next activity may already have installed itself as delegate, so the delegate is
      // cleared only if it is still this one.
      if(UgiUiUtil.getUiDelegate() == this) {
         UgiUiUtil.setUiDelegate(null);
      }
      super.onPause();
   }
   
   /**
    * Returns the string resource with the device name substituted in.
    */
   public String getStringWithDeviceName(int id) {
      return UgiUiUtil.getStringWithDeviceName(getString(id));
   }
   
   private Runnable finishCompletion;
   public void finish(Runnable completion) {
      finishCompletion = completion;
      super.finish();
   }
   
   /**
    * This finishes the current activity and recurses from its onDestroy. It stops at the task
    * root, at an activity that is not a UgiUiActivity, or at an instance of activityClass. A null
    * activityClass unwinds to the root. completion runs once, after the last finish.
    */
   public static void finishToRootOrSpecificActivity(final Class activityClass, final Runnable completion) {
      Activity activity = Ugi.getSingleton().getCurrentActivity();
      if(activity != null && !activity.isTaskRoot() && activity instanceof UgiUiActivity && (activityClass == null || !activityClass.isInstance(activity))) {
         UgiUiActivity ugiUiActivity = (UgiUiActivity)activity;
         ugiUiActivity.finish(new Runnable() {
            @Override
            public void run() {
               finishToRootOrSpecificActivity(activityClass, completion);
            }
         });
      } else {
         completion.run();
      }
   }
   
   private Ugi.ConnectionStateListener objFromAddConnectionStateListener;
   private Object objFromAddInventoryStateListener;
   
   /**
    * Called when the inventory state changes.
    */
   public void inventoryStateChanged() {
      
   }
   
   /**
    * Called when the connection state changes.
    */
   public void connectionStateChanged() {
      
   }
   
   /**
    * Returns the {@link UgiTitleView} with the id of "ugi_title_view" or null if not found.
    */
   public UgiTitleView getTitleView() {
      return (UgiTitleView)findViewById(R.id.ugi_title_view);
   }
   
   public UgiFooterView getFooterView() {
      return (UgiFooterView)findViewById(R.id.ugi_footer_view);
   }
   
   /**
    * Override in a subclass to handle the hardware 'back' button or the back button on the title bar, if any.
    * The default implementation calls {@link #goBack}.
    */
   public void backButtonPressed() {
      goBack();
   }
   
   @Override
   public void onBackPressed() {
      backButtonPressed();
   }
   
   /**
    * Calls {@link #goBackWithData(Object)} with null for the data.
    */
   public void goBack() {
      goBackWithData(null);
   }
   
   private boolean resultSet;
   /**
    * One static counter is shared by result keys, passed-object keys and request codes, so every
    * value is distinct within the process.
    */
   private static int uniqueIdCounter = 10000;
   private static final Map<String,Object> goBackWithDataMap = new HashMap<String,Object>();
   
   /**
    * Sets the Activity result for handling in {@link StartActivityWithTransitionCompletion}. 
    * @param data is the data to pass back to caller.
    */
   public void setReturnData(Object data) {
      // The key travels as the Intent action. For example, counter 10005 gives action "10005", and
      // onActivityResult uses it to take the object out of goBackWithDataMap. With null data
      // nothing is stored, so the caller receives null.
      String key = "" + uniqueIdCounter++;
      if(data != null) {
         goBackWithDataMap.put(key, data);
      }
      Intent returnIntent = new Intent(key);
      setResult(Activity.RESULT_OK,returnIntent);
      resultSet = true;
   }
   
   /**
    * Animates the transition back, sets up the data returned (see {@link #setReturnData} 
    * and finishes the activity.
    * @param data is the data to pass back to caller.
    * 
    */
   public void goBackWithData(Object data) {
      // If a result is already set and no new data is given, the earlier result is kept. This
      // means setReturnData(x) followed by goBack() still delivers x.
      if(!resultSet || data != null) {
         setReturnData(data);
      }
      finish();
      // The slide animations mirror the ones in startActivityWithTransition, so going back looks
      // like the reverse of going forward.
      overridePendingTransition(R.anim.ugi_slide_enter_left, R.anim.ugi_slide_exit_right);
   }
   
   /**
    * Configures back button for {@link UgiTitleView} associated with the activity to call 
    * {@link #backButtonPressed} unless this activity is the root activity.
    */
   public void configureTitleViewNavigation() {
      configureTitleViewNavigation(getTitleView());
   }
   
   /**
    * Configures back button for the specified {@link UgiTitleView} instance to call 
    * {@link #backButtonPressed} unless this activity is the root activity.
    */
   public void configureTitleViewNavigation(UgiTitleView titleView) {
      if(!isTaskRoot()) {
         titleView.setBackButtonCompletion(new Runnable() {
            @Override
            public void run() {
               backButtonPressed();
            }
         });
      }
   }
   
   /**
    * Starts the activity with no data and no completion, using the default enter and exit animations.
    */
   public void startActivityWithTransition(Class activityClass) {
      startActivityWithTransition(activityClass, null, null);
   }
   
   /**
    * Calls startActivityWithoutTransition with activityClass, activityObject and completion; and 
    * applies the default enter and exit animations.
    */
   public void startActivityWithTransition(Class activityClass, Object activityObject, StartActivityWithTransitionCompletion completion) {
      startActivityWithoutTransition(activityClass, activityObject, completion);
      overridePendingTransition(R.anim.ugi_slide_enter_right, R.anim.ugi_slide_exit_left);
   }
   
   /**
    * Starts the specified Activity.
    * @param activityClass is the Activity class to start
    * @param completion Is the StartActivityWithTransitionCompletion instance that will be called with 
    * the data returned by the started activity (see {@link #setReturnData}).
    */
   public void startActivityWithoutTransition(Class activityClass, Object activityObject, StartActivityWithTransitionCompletion completion) {
      Intent intent;
      if(activityObject != null) {
         String key = "" + uniqueIdCounter++;
         startActivityObjectMap.put(key, activityObject);
         Uri uri = Uri.parse("data://" + key);
         intent = new Intent(null, uri, this, activityClass);
      } else {
         intent = new Intent(this, activityClass);
      }
      if(completion != null) {
         // The request code comes from the same counter, and onActivityResult looks up the
         // completion under that code.
         int requestCode = uniqueIdCounter++;
         activityCompletionMap.put("" + requestCode, completion);
         startActivityForResult(intent, requestCode);
      } else {
         startActivity(intent);
      }
   }
   
   private static final Map<String,StartActivityWithTransitionCompletion> activityCompletionMap = new HashMap<String,StartActivityWithTransitionCompletion>();
   private static final Map<String,Object> startActivityObjectMap = new HashMap<String,Object>();
   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The completion is removed so it runs at most once. Unknown request codes go to the default
      // handling.
      StartActivityWithTransitionCompletion completion = activityCompletionMap.remove("" + requestCode);
      if(completion != null) {
         Object returnObj = null;
         if(data != null) {
            // The entry is removed along with the lookup, so each returned object is delivered
            // only once. A missing Intent gives null.
            returnObj = goBackWithDataMap.remove(data.getAction());
         }
         completion.exec(returnObj);
      } else {
         super.onActivityResult(requestCode, resultCode, data);
      }
   }
   
   private Object dataPassedIn;
   
   /**
    * Returns the object passed in when this activity was started with transition data, if any.
    */
   public Object getDataPassedIn() {
      // The object is removed from the static map on the first call and cached here, so later
      // calls return the same object.
      if(dataPassedIn == null) {
         Intent intent = getIntent();
         if(intent != null) {
            Uri uri = intent.getData();
            if(uri != null) {
               String scheme = uri.getScheme();
               if(scheme != null && scheme.equals("data")) {
                  String id = uri.getHost();
                  dataPassedIn = startActivityObjectMap.remove(id);
               }
            }
         }
      }
      return dataPassedIn;
   }
   
   /**
    * Optional application theme color.
    */
   public int getThemeColor() {
      return themeColor;
   }

   public void setThemeColor(int themeColor) {
      this.themeColor = themeColor;
      updateThemeColorsInChildren();
   }

   private void updateThemeColorsInChildren() {
      updateThemeColorsInChildren(getWindow().getDecorView());

   }

   public void updateThemeColorsInChildren(View decorView) {
      UgiUiUtil.updateThemeColorsInChildren(decorView, getThemeColor(), getTextColorOnThemeColor());
   }

   /**
    * Optional application theme text color on theme color.
    */
   public int getTextColorOnThemeColor() {
      return textColorOnThemeColor;
   }

   public void setTextColorOnThemeColor(int textColorOnThemeColor) {
      this.textColorOnThemeColor = textColorOnThemeColor;
      updateThemeColorsInChildren();
   }
   
   public boolean isDisplayDialogIfDisconnected() {
      return displayDialogIfDisconnected;
   }

   public void setDisplayDialogIfDisconnected(boolean displayDialogIfDisconnected) {
      this.displayDialogIfDisconnected = displayDialogIfDisconnected;
      updateDisconnectedDialog();
   }
   
   public boolean isDisplayDialogIfDisconnectedEvenIfNotRunningInventory() {
      return displayDialogIfDisconnectedEvenIfNotRunningInventory;
   }

   public void setDisplayDialogIfDisconnectedEvenIfNotRunningInventory(boolean displayDialogIfDisconnectedEvenIfNotRunningInventory) {
      this.displayDialogIfDisconnectedEvenIfNotRunningInventory = displayDialogIfDisconnectedEvenIfNotRunningInventory;
      updateDisconnectedDialog();
   }
   
   private void updateDisconnectedDialog() {
      UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
      // The alert is stopped unless the activity is resumed, alerts are enabled, and either the
      // always flag is set or an inventory is running and not paused.
      if(!resumed || !displayDialogIfDisconnected || ((!displayDialogIfDisconnectedEvenIfNotRunningInventory) && (inventory == null || inventory.isPaused()))) {
         // disconnectedStarted keeps start and stop calls paired, so repeated updates never start
         // or stop the alert twice.
         if(disconnectedStarted) {
            UgiUiUtil.stopDisconnectedAlert();
            disconnectedStarted = false;
         }
      } else {
         if(!disconnectedStarted) {
            UgiUiUtil.startDisconnectedAlert(this, new Runnable() {
               @Override
               public void run() {
                  disconnectedDialogCancelled();
               }
            });
            disconnectedStarted = true;
         }
      }
   }
   
   public void disconnectedDialogCancelled() {
      
   }

   /**
    * Maps the PD67 left and right buttons to {@link #onPD67LeftButton} and {@link #onPD67RightButton}.
    */
   @Override
   public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
      // On PD67 the left and right d-pad keys are consumed (true is returned) and never reach the
      // default handling.
      if (Ugi.isPD67()) {
         if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            onPD67LeftButton();
            return true;
         }
         if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            onPD67RightButton();
            return true;
         }
      }
      return super.onKeyUp(keyCode, event);
   }
    
   public void onPD67LeftButton() {
      Ugi.log("onPD67LeftButton");
   }
    
   public void onPD67RightButton() {
      Ugi.log("onPD67RightButton");
   }
    
   @Override
   public int getUiThemeColor() {
      return themeColor;
   }

   @Override
   public int getUiTextColorOnThemeColor() {
      return textColorOnThemeColor;
   }

   @Override
   public void showDialog(Dialog dialog) {
      dialog.show();
   }

   @Override
   public Context getContext() {
      return this;
   }

   public static interface StartActivityWithTransitionCompletion {
      void exec(Object returnData);
   }

}
