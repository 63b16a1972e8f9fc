/*
 * Shows a list of account options from OptionsListAdapter and acts on a tapped item by comparing
 * its title with string resources. Login and the profile and my-ads items switch MainActivity to
 * another fragment. Logout posts endSession, then removes the stored user and builds the list
 * again. The version item asks the server for the current version code and opens the store page
 * when it is newer. Request code 1 and logout both rebuild the adapter, and back goes to
 * MainActivity's last fragment or to the home fragment.
 */
package ae.pelnomex.maringan.Fragments;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.OptionDetails;
import ae.pelnomex.AmtExtensions.Interfaces.IUrlHttpResponse;
import ae.pelnomex.AmtExtensions.util.Log;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.AmtHttpResponse;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.Dialogs.ProgressbarDialog;
import ae.pelnomex.maringan.OptionsListAdapter;
import ae.pelnomex.maringan.R;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

public class OptionsFragment extends AmtBaseListFragment {
    OptionsListAdapter adapter;

    public OptionsFragment() {
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = OptionsListAdapter.create(getContext());
        setListAdapter(adapter);



    }
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
            // Items are told apart only by their displayed title, so each title must equal its
            // string resource exactly. The version item is the exception: it matches when its
            // title contains version_no anywhere.
            final OptionDetails option = adapter.getItem(position);
        if (option.getTitle().equals(getContext().getResources().getString(R.string.option_login))) {
            try {
                MainActivity activity = (MainActivity) getContext();
                activity.initializeFragment(LoginFragment.class, null);

            } catch (Exception e) {
                // Any failure here, including a host that is not a MainActivity, is only logged,
                // and the login screen is not opened.
                Log.d("onListItemClick", e.getMessage());
            }
        }else if(option.getTitle().equals(getContext().getResources().getString(R.string.option_logout))) {


            try {

                final ProgressbarDialog progressDialog = new ProgressbarDialog(getActivity());
                progressDialog.show();
                // The progress dialog is dismissed on completion and on failure. Only the exact
                // reply "done" removes the stored user and rebuilds the list.
                AmtHttpResponse amtHttpResponse = new AmtHttpResponse(new IUrlHttpResponse() {
                    @Override
                    public void onResponseCompleted(String msg) {

                        if (msg.equals("done")){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // This runs on the UI thread because the adapter rebuild below
                                    // changes the list view.
                                    TBL_CUSTOMERS.deleteCurrentUser(getActivity());


                                    // A fresh adapter is created rather than changing the old one,
                                    // so the list is rebuilt after the user is removed.
                                    adapter = OptionsListAdapter.create(getContext());
                                    setListAdapter(adapter);
                                }
                            });


                        }
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onResponseFailed(String message) {
                        progressDialog.dismiss();
                    }
                });
                // The session id is read from the local customer table and sent as its decimal
                // string.
                amtHttpResponse.sendPostRequest("endSession",String.valueOf(TBL_CUSTOMERS.getSON_ID(getContext())));
            }catch (Exception e) {
                e.printStackTrace();
            }



        }else if(option.getTitle().equals(getContext().getResources().getString(R.string.option_my_space))) {

                ((MainActivity) getActivity()).initializeFragment(ProfileFragment.class);

        }else if(option.getTitle().equals(getContext().getResources().getString(R.string.option_my_adds))) {

            ((MainActivity) getActivity()).initializeFragment(MyItemsFragment.class);
        }else if(option.getTitle().indexOf(getContext().getResources().getString(R.string.version_no))!=-1){




            // The shared dialog of the MainActivity instance is shown before the request, and both
            // callbacks dismiss it.
            MainActivity.mainActivity.dialog.show();
            AmtHttpResponse amtHttpResponse = new AmtHttpResponse(new IUrlHttpResponse() {
                @Override
                public void onResponseCompleted(String msg) {
                    MainActivity.mainActivity.dialog.dismiss();

                    try {
                        PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                        int verCode = pInfo.versionCode;
                        // The reply is read as a number and compared with the installed
                        // versionCode. For example, a reply of "12" against versionCode 10 opens
                        // the store page, while "10" shows the already-latest toast.
                        if(AmtExt.toLong(msg)>verCode){
                            String appPackageName =getActivity().getPackageName(); // getPackageName() from Context or Activity object
                            try {
                                // The market: scheme is tried first. If no app handles it,
                                // ActivityNotFoundException falls back to the web address of the
                                // same listing.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }else{
                            // The toast is posted to the UI thread because this callback may not
                            // run on it.
                            MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(),R.string.you_have_the_last_version,Toast.LENGTH_LONG).show();
                                }
                            });


                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }



                @Override
                public void onResponseFailed(String message) {

                    MainActivity.mainActivity.dialog.dismiss();
                }
            });
            amtHttpResponse.sendPostRequest("getCurrentVersion");
        }

    }






    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 rebuilds the list; results with any other code leave it unchanged.
        if (requestCode == 1) {
                adapter = OptionsListAdapter.create(getContext());
                setListAdapter(adapter);


        }


    }
    /*****
     * goes back to the last fragment, or to the home fragment if there is none
     ****/
    @Override
    public void onBackPressed() {
        // When the host is not a MainActivity, back does nothing here.
        if (getActivity() instanceof MainActivity){

            if (((MainActivity) getActivity()).lastFragment != null)
                ((MainActivity) getActivity()).initializeFragment(((MainActivity) getActivity()).lastFragment);
            else
                ((MainActivity) getActivity()).initializeFragment(HomeFragment.class);
        }
    }


}
