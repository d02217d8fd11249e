/*
 * Lets the user view and edit the three UUIDs held by a Uuid object, each shown as four hex
 * digits. onCreateView inflates the layout, sizes the two buttons and hides them while the
 * keyboard is open. onActivityCreated then fills the fields from the values UuidManager returns
 * and wires the buttons. Defaults only refills the fields, while Save checks them, rebuilds full
 * UUIDs with a fixed tail, stores them through UuidManager and reports the outcome in an
 * ErrorDialog.
 */
package com.sollavel.Fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.Utils;
import com.sollavel.Uuid;
import com.sollavel.UuidManager;
import com.lanratra.ibraceletplus.smartwristband2.R;

import java.util.UUID;

public class Setting extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Appended to the four entered hex digits on save, so those digits make up the whole first
     * group of the parsed text, e.g. "abcd" gives "abcd-0000-1000-8000-00805f9b34fb".
     */
    private static final String UUID_TAIL = "-0000-1000-8000-00805f9b34fb";

    /**
     * Assigned in onCreateView; onActivityCreated and the click listeners rely on these being set
     * first.
     */
    private EditText service;
    private EditText resp;
    private EditText write;
    private Button defaultBtn;
    private Button saveBtn;

    private String mParam1;
    private String mParam2;

    public Setting() {
        // Required empty public constructor
    }


    /**
     * Stores both strings in the argument bundle, which onCreate reads back into mParam1 and
     * mParam2; fragment arguments survive recreation by the framework, unlike constructor
     * parameters.
     */
    public static Setting newInstance(String param1, String param2) {
        Setting fragment = new Setting();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.ota_fragment_setting, container, false);

        service = (EditText) view.findViewById(R.id.update_code_service);
        resp = (EditText) view.findViewById(R.id.resp_indication_characteristic);
        write = (EditText) view.findViewById(R.id.write_code_request_charateristic);
        defaultBtn = (Button) view.findViewById(R.id.setdefault);
        saveBtn = (Button) view.findViewById(R.id.save);

        // Each button takes half the device width reported by Utils.getDeviceWidth, e.g. 540 px
        // each on a 1080 px screen, and fills the layout's height.
        defaultBtn.setLayoutParams(new LinearLayout.LayoutParams(Utils.getDeviceWidth(getActivity()) / 2, LinearLayout.LayoutParams.MATCH_PARENT));
        saveBtn.setLayoutParams(new LinearLayout.LayoutParams(Utils.getDeviceWidth(getActivity()) / 2, LinearLayout.LayoutParams.MATCH_PARENT));

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Hide the buttons while the soft keyboard takes up much of the screen
                int heightDiff = view.getRootView().getHeight() - view.getHeight();
                // Worked example: a root height of 1920 and a view height of 1100 give a
                // difference of 820, above 1920 / 3 = 640, so both buttons are hidden; once the
                // keyboard closes, the difference shrinks and they show again. The check runs on
                // every layout pass.
                if (heightDiff > view.getRootView().getHeight() / 3) {
                    defaultBtn.setVisibility(View.INVISIBLE);
                    saveBtn.setVisibility(View.INVISIBLE);
                } else {
                    defaultBtn.setVisibility(View.VISIBLE);
                    saveBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        return view;
    }

    /**
     * Runs after onCreateView in the fragment lifecycle, so the EditText and Button fields are
     * already set when they are filled and given listeners here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        UuidManager uuidManager = new UuidManager(getActivity());
        Uuid uuidState = uuidManager.get();

        // Shows only the last four hex digits of each UUID's first group: toString gives, for
        // example, "1234abcd-...", split("-")[0] is "1234abcd" and substring(4) leaves "abcd".
        service.setText(uuidState.getUUID_UPDATE_CODE_SERVICE().toString().split("-")[0].substring(4));
        resp.setText(uuidState.getUUID_RESP_INDICATION_CHARACTERISTIC().toString().split("-")[0].substring(4));
        write.setText(uuidState.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC().toString().split("-")[0].substring(4));


        // Refills the fields from a newly constructed Uuid without saving; the stored values
        // change only when Save is pressed.
        defaultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uuid uuid = new Uuid();

                service.setText(uuid.getUUID_UPDATE_CODE_SERVICE().toString().split("-")[0].substring(4));
                resp.setText(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC().toString().split("-")[0].substring(4));
                write.setText(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC().toString().split("-")[0].substring(4));
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every field must hold exactly four characters, matching the four digits shown on
                // load. The characters must also be hex digits, so that UUID.fromString can
                // parse the result.
                if (service.getText().toString().matches("[0-9a-fA-F]{4}") && resp.getText().toString().matches("[0-9a-fA-F]{4}") && write.getText().toString().matches("[0-9a-fA-F]{4}")) {
                    // A fresh Uuid receives all three parsed values, so what is saved depends only
                    // on the current field contents.
                    Uuid uuid = new Uuid();

                    uuid.setUUID_UPDATE_CODE_SERVICE(UUID.fromString(service.getText().toString() + UUID_TAIL));
                    uuid.setUUID_RESP_INDICATION_CHARACTERISTIC(UUID.fromString(resp.getText().toString() + UUID_TAIL));
                    uuid.setUUID_WRITE_CODE_REQUEST_CHARACTERISTIC(UUID.fromString(write.getText().toString() + UUID_TAIL));

                    UuidManager uuidManager = new UuidManager(getActivity());
                    uuidManager.save(uuid);

                    // Shows the success message; the empty onDismiss means closing the dialog does
                    // nothing further. The dialog goes through the activity's fragment manager,
                    // not this fragment's.
                    ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                        @Override
                        public void onDismiss() {

                        }

                    }, R.string.dialog_save_successfully, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                } else {
                    // If any field fails the check, the UUID error message is shown and the stored
                    // values stay as they were.
                    ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                        @Override
                        public void onDismiss() {

                        }

                    }, R.string.dialog_error_uuid, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
