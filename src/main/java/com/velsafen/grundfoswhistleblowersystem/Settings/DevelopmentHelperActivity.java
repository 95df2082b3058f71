/*
 * Developer screen of test buttons, each wired only if its view exists in the layout. One button
 * encrypts a random UUID with CryptoUtils and stores it as the only entry of the
 * correspondence-key list in DataStore. It then reads that list back and decrypts each entry into
 * TestClassNew holders. Other buttons reset the information locker to an empty array, show the
 * names and sizes of files in the app's files directory in a dialog, and call the address
 * autocomplete service on a background thread, logging each result.
 */
package com.velsafen.grundfoswhistleblowersystem.Settings;

import Logics.CryptoUtils;
import Logics.DanishAddressAutoCompleteServiceLogic;
import Logics.DataStore;
import Logics.LOG;

import Services.External.DanishAddressAutoComplete.DanishAddressAutoCompleteRO;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velsafen.grundfoswhistleblowersystem.BaseActivity;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DevelopmentHelperActivity extends BaseActivity {

    private int RQS_VIDEO = 1;
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_development_helper);
        mActivity = this;


        // findViewById returns null when the id is not in this layout, so each listener is
        // attached only to buttons that exist.
        Button test_guid_serialization_button = (Button) findViewById(R.id.test_guid_serialization_button);
        if (test_guid_serialization_button != null) {
            test_guid_serialization_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UUID guid = UUID.randomUUID();

                    //Serialize
                    try {
                        //encrypt
                        byte[] encrypted_guid = new byte[0];
                        try {
                            // If encryption fails, the stack trace is printed and the click
                            // returns before anything is stored or read back.
                            encrypted_guid = CryptoUtils.encryptWithIV(mActivity,guid.toString());
                        } catch (GeneralSecurityException | IOException e) {
                            e.printStackTrace();
                            return;
                        }

                        DataStore<List<byte[]>> ds = new DataStore<>(mActivity);
                        //pull all the encrypted values from the datastore
                        List<byte[]> encryptedlist =
                                ds.getObject(getString(R.string.DATASTORE_CORRESPONDENCE_KEYS));

                        // The list that is written holds only the new key, so whatever was stored
                        // before is replaced by a single entry.
                        List<byte[]> encryptedlistnew = new ArrayList<>();
                        encryptedlistnew.add(encrypted_guid);
                        // Any exception from the DataStore write is swallowed by the empty catch,
                        // and the read-back below still runs.
                        ds.setObject(
                                getString(R.string.DATASTORE_CORRESPONDENCE_KEYS),
                                encryptedlistnew);
                    } catch (Exception ignored) {
                    }



                    //Deserialize

                    try {
                        DataStore<List<byte[]>> ds = new DataStore<>(mActivity);
                        //pull all the encrypted values from the datastore
                        List<byte[]> returnlist =
                                ds.getObject(mActivity.getString(R.string.DATASTORE_CORRESPONDENCE_KEYS));

                        //initialize array of correspondence keys
                        List<TestClassNew> CorrespondenceKeys = new ArrayList<>();

                        //if some exist
                        if (returnlist == null) {
                            // A missing list is treated as empty, so the decrypt loop runs zero
                            // times.
                            returnlist = new ArrayList<>();
                        }

                        for (byte[] encrypted_guid : returnlist) {
                            // Decrypting from key, initialization vector, and message
                            try {
                                // Each entry is decrypted on its own. An entry that fails is
                                // logged and skipped, and the others are still added.
                                String decryptedCorrespondenceKey = CryptoUtils.decryptWithIV(mActivity, encrypted_guid);
                                TestClassNew tc = new TestClassNew(decryptedCorrespondenceKey);
                                CorrespondenceKeys.add(tc);
                            } catch (IOException | GeneralSecurityException e) {
                                LOG.logError(mActivity, "Could not decrypt Correspondence Key", e);
                            }
                        }
                    } catch(Exception e) {
                        throw e;
                    }
                }
            });
        }

        Button clear_information_locker_button = (Button) findViewById(R.id.clear_information_locker_button);
        if (clear_information_locker_button != null) {
            clear_information_locker_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Serialize
                    try {
                        // An empty array is stored rather than removing the key, so later reads
                        // get a zero-length array.
                        new DataStore<String[]>(DevelopmentHelperActivity.this).setObject(getString(R.string.DATASTORE_INFORMATION_LOCKER), new String[0]);
                        // The toast is shown only when setObject returns normally. An exception
                        // skips it silently.
                        makeToast("INFORMATION LOCKER DATASTORE CLEARED");
                    } catch (Exception ignored) {
                    }
                }
            });
        }


        Button test_keystore_button = (Button) findViewById(R.id.test_keystore_button);
        if (test_keystore_button != null) {
            test_keystore_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        Button test_files_dir_files_button = (Button) findViewById(R.id.test_files_dir_files_button);
        if (test_files_dir_files_button != null) {
            test_files_dir_files_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // list() returns bare names, so each File below is rebuilt against the files
                    // directory to read its length.
                    String[] filesDirContent = mActivity.getFilesDir().list();
                    String content = "";

                    for (String filename : filesDirContent) {
                        File file = new File(mActivity.getFilesDir(), filename);
                        // Each file adds one CRLF-ended line, for example "a.dat - size: [12
                        // bytes]".
                        content += filename + " - size: [" + file.length() + " bytes]" + "\r\n";
                    }


                    new MaterialDialog.Builder(mActivity)
                            .content(content)
                            .title("files dir content")
                            .show();
                }
            });
        }

        Button test_autocomplete_button = (Button) findViewById(R.id.test_autocomplete_button);
        if (test_autocomplete_button != null) {
            test_autocomplete_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The service call runs on a new thread, so it stays off the UI thread.
                    // Results go only to the log.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DanishAddressAutoCompleteServiceLogic danishAddressAutoCompleteServiceLogic = new DanishAddressAutoCompleteServiceLogic();
                            List<DanishAddressAutoCompleteRO> result = danishAddressAutoCompleteServiceLogic.CallService(mActivity, "Vester Herrupvej");
                            for (DanishAddressAutoCompleteRO r : result) {
                                LOG.logSimple("AutoComplete succeeded - Result: " + r.tekst);
                            }
                        }
                    }).start();
                }
            });
        }
    }

    /**
     * Holds one decrypted correspondence key as a string, filled by the read-back loop above.
     */
    private class TestClassNew {
        public String CorrespondenceKey;

        public TestClassNew() {
        }

        public TestClassNew(String correspondenceKey) {
            this.CorrespondenceKey = correspondenceKey;
        }
    }

    /**
     * Holds a correspondence key as a UUID instead of a string.
     */
    private class TestClass {
        public UUID CorrespondenceKey;

        public TestClass() {
        }

        public TestClass(UUID correspondenceKey) {
            this.CorrespondenceKey = correspondenceKey;
        }
    }
}
