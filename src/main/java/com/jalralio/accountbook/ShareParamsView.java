/*
 * Edits one UserAccess record through preset role buttons, an owner-scope selector, five
 * permission switches and three flag switches. Preset buttons push a role into params, and
 * loadParams then copies params onto the switches. Clicks on the switches go the other way: they
 * refresh the advanced panel and summary, which ends in syncShareMode inferring the role from the
 * switches. getParams writes the switches back into the same params object; save hands that object
 * to listener and reset hands it null. bindViews must run before setParams or any other method
 * that touches views.
 */
package com.jalralio.accountbook;

import app.model.UserAccess;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.res.Settings;
import app.util.AppUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.List;

public class ShareParamsView extends LinearLayout{
    /**
     * Casts the context to BaseActivity, so this view can only be inflated inside one; colors and
     * strings are resolved through this host.
     */
    public ShareParamsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.host=(BaseActivity) context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.share_params_view, this, true);
    }
    /**
     * Receives the edited record from the save button, or null from the reset button.
     */
    public interface ParamsCallback{
        void   onSubmit(UserAccess params);
    }
    BaseActivity host=null;
    /**
     * Starts as a fresh UserAccess and is replaced by setParams; getParams mutates and returns
     * this same object.
     */
    private UserAccess params =new UserAccess();
    /**
     * Stays null unless package code sets it; with no listener, save and reset clicks do nothing.
     */
    ParamsCallback listener=null;
    Button adminButton=null;
    Button operatorButton=null;
    Button customButton=null;
    SwitchCompat ownerSwitch=null;
    View ownerPanel=null;
    Button allButton=null;
    Button ownButton=null;
    View editPanel=null;
    Button toggleEditButton=null;
    TextView modeLabel=null;
    TextView summaryText=null;
    Button selectAllButton=null;
    SwitchCompat viewSwitch=null;
    SwitchCompat createSwitch=null;
    SwitchCompat deleteSwitch=null;
    SwitchCompat exportSwitch=null;
    SwitchCompat printSwitch=null;
    View advancedPanel=null;
    Button cancelButton=null;
    TextView titleText=null;
    SwitchCompat allDataSwitch=null;
    SwitchCompat ownDataSwitch=null;
    SwitchCompat reportSwitch=null;
    Button resetButton=null;
    Button saveButton=null;
    /**
     * Stores the inferred role and repaints the preset buttons only when it differs from
     * params.role. Unlike setShareMode it does not reload the switches, so the user's choices stay
     * as they are.
     */
    private  void syncShareMode(){
        UserAccess.AccessRole role=getShareMode();
        if(params.role!=role) {
            params.setRole(role);
            updateModeButtons();
        }
    }
    // Admin and Operator presets need every permission switch on; anything else is Custom
    private UserAccess.AccessRole getShareMode(){
        // Seven switches count here: the five permission switches plus ownDataSwitch and
        // reportSwitch. allDataSwitch is tested separately below.
        if(!viewSwitch.isChecked()
        ||!createSwitch.isChecked()
        ||!deleteSwitch.isChecked()
        ||!exportSwitch.isChecked()
        ||!printSwitch.isChecked()
        ||!ownDataSwitch.isChecked()
        ||!reportSwitch.isChecked()
        ){
            return UserAccess.AccessRole.Custom;
        }
        // With all seven on, allDataSwitch and editScope must agree: on with All gives Admin, and
        // off with Own gives Operator. Any other mix, such as allDataSwitch on with scope Own, or
        // any scope None, gives Custom.
        if(allDataSwitch.isChecked()&&params.editScope== UserAccess.EditScope.All)
            return UserAccess.AccessRole.Admin;
        else if(!allDataSwitch.isChecked()&&params.editScope== UserAccess.EditScope.Own)
            return UserAccess.AccessRole.Operator;
        else
            return UserAccess.AccessRole.Custom;
    }
    /**
     * Resets both scope buttons to the normal color, then highlights the one matching editScope.
     * Own and All also check the owner switch, and None unchecks it. Any other scope highlights
     * All but leaves the switch alone. The owner panel then follows the switch.
     */
    private void updateOwnerState(){
        int colorOn=host.colorOf(Settings.selected_background);
        int colorOff=host.colorOf(Settings.normal_background);
        ownButton.setBackgroundColor(colorOff);
        allButton.setBackgroundColor(colorOff);
        switch (params.editScope){
            case Own:
                ownButton.setBackgroundColor(colorOn);
                ownerSwitch.setChecked(true);
                break;
            case All:
                ownerSwitch.setChecked(true);
                allButton.setBackgroundColor(colorOn);
                break;
            case None:
                ownerSwitch.setChecked(false);
                break;
            default:
                allButton.setBackgroundColor(colorOn);
                break;
        }
        ownerPanel.setVisibility(ownerSwitch.isChecked()?VISIBLE:GONE);
    }
    /**
     * Paints the preset and scope controls first from role and editScope, then sets the switches
     * from accountTypeIds and the three flags.
     */
    private void loadParams(){
        updateModeButtons();
        updateOwnerState();
        // The view switch stands for ids 1, 4 and 5 together, so it is on only when all three are
        // present; ids 1 and 4 alone leave it off. Each of the other four switches maps to one id,
        // the same mapping getParams writes back.
        this.viewSwitch.setChecked(
                this.params.accountTypeIds.contains(1)
                        && this.params.accountTypeIds.contains(4)
                        && this.params.accountTypeIds.contains(5)
        );
        this.createSwitch.setChecked(
                this.params.accountTypeIds.contains(2)
        );
        this.exportSwitch.setChecked(
                this.params.accountTypeIds.contains(7)
        );
        this.deleteSwitch.setChecked(
                this.params.accountTypeIds.contains(6)
        );
        this.printSwitch.setChecked(
                this.params.accountTypeIds.contains(3)
        );
        // Pairs allDataSwitch with canViewReports, ownDataSwitch with canEditNotes and
        // reportSwitch with canEditContacts. getParams uses the same pairs, so a load followed by
        // a save keeps each flag.
        this.allDataSwitch.setChecked(
                this.params.canViewReports
        );
        this.ownDataSwitch.setChecked(
                this.params.canEditNotes
        );
        this.reportSwitch.setChecked(
                this.params.canEditContacts
        );
        // setChecked does not fire the switches' click listeners, so the panel, summary and role
        // inference are refreshed here by hand. The inferred role can replace the one params
        // arrived with.
        updateAdvancedPanel();
    }
    private void updateAdvancedPanel(){
        if(viewSwitch.isChecked()
                &&createSwitch.isChecked()
                &&deleteSwitch.isChecked()
                &&exportSwitch.isChecked()
                &&printSwitch.isChecked()
        ){
            // The advanced panel is hidden only while all five switches are on.
            advancedPanel.setVisibility(GONE);
        }else{
            advancedPanel.setVisibility(VISIBLE);
        }
        // Every panel refresh also rebuilds the summary, which in turn infers the role again.
        updateSummary();
    }
    /**
     * Resets all three preset buttons to the normal background, then highlights one: Admin or
     * Operator by role, and Custom for any other role.
     */
    private void updateModeButtons(){
        int colorLight=host.colorOf(Settings.light_background);
        int colorText=host.colorOf(Settings.button_text);
        int colorOn=host.colorOf(Settings.selected_background);
        int colorOff=host.colorOf(Settings.normal_background);
        adminButton.setBackgroundColor(colorOff);
        adminButton.setTextColor(colorText);
        operatorButton.setBackgroundColor(colorOff);
        operatorButton.setTextColor(colorText);
        customButton.setBackgroundColor(colorOff);
        customButton.setTextColor(colorText);
        switch (params.role) {
            case Admin:
                adminButton.setBackgroundColor(colorOn);
                adminButton.setTextColor(colorText);
                break;
            case Operator:
                operatorButton.setBackgroundColor(colorOn);
                operatorButton.setTextColor(colorText);
                break;
            default:
                customButton.setTextColor(colorText);
                customButton.setBackgroundColor(colorOn);
                break;
        }
    }
    /**
     * The summary line is visible only while the edit panel is hidden, and the label flips between
     * its hide and show texts to match.
     */
    private void setEditVisible(boolean val){
        editPanel.setVisibility(val?VISIBLE:GONE);
        modeLabel.setText(val? ResourceIds2.hide_details:ResourceIds2.show_details);
        summaryText.setVisibility(val?GONE:VISIBLE);
    }
    /**
     * editScope is part of the Admin and Operator test, so a scope change repaints the owner
     * controls and then infers the role again.
     */
    private void setEditType(UserAccess.EditScope type){
        this.params.editScope =type;
        updateOwnerState();
        syncShareMode();
    }
    /**
     * Unlike syncShareMode, a role chosen here is pushed out to every switch through loadParams.
     */
    private void setShareMode(UserAccess.AccessRole role){
        this.params.setRole(role);
        loadParams();
    }
    /**
     * Builds up to four labels in fixed order: a records label when any of the five permission
     * switches is on, then one label per checked flag switch. Null slots are dropped and the rest
     * are joined with a comma and a space. For example, create and report on gives the records and
     * edit-contacts labels; with nothing on, the text is empty. The role is then inferred again.
     */
    public void updateSummary(){
        String[] parts
                =new String[]{
                (viewSwitch.isChecked()
                        ||createSwitch.isChecked()
                        ||deleteSwitch.isChecked()
                        ||exportSwitch.isChecked()
                        ||printSwitch.isChecked())?host.resolveString(ResourceIds2.records):null,
                allDataSwitch.isChecked()?host.resolveString(ResourceIds2.view_reports):null,
                ownDataSwitch.isChecked()?host.resolveString(ResourceIds2.edit_notes):null,
                reportSwitch.isChecked()?host.resolveString(ResourceIds2.edit_contacts):null,
        };
        List<String> nparts=new ArrayList<>();
        for (String part:parts){
            if(part!=null) nparts.add(part);
        }
        summaryText.setText(String.join(", ",nparts));
        syncShareMode();
    }
    /**
     * Writes the controls into params and returns that same object. active is always set true, and
     * accountTypeIds is replaced with a new list on each call.
     */
    public UserAccess getParams(){
        this.params.active =true;
        this.params.canEditNotes =this.ownDataSwitch.isChecked();
        this.params.canViewReports =this.allDataSwitch.isChecked();
        this.params.canEditContacts =this.reportSwitch.isChecked();
        this.params.accountTypeIds =new ArrayList<>();
        // When params.isAdminOrOperator() reports true, all seven ids are added whatever the
        // switches show. Otherwise each checked switch adds its own ids; for example, view and
        // print alone give 1, 4, 5, 3.
        if(params.isAdminOrOperator()){
            this.params.accountTypeIds.add(1);
            this.params.accountTypeIds.add(4);
            this.params.accountTypeIds.add(5);
            this.params.accountTypeIds.add(2);
            this.params.accountTypeIds.add(6);
            this.params.accountTypeIds.add(7);
            this.params.accountTypeIds.add(3);
        }else {
            if (viewSwitch.isChecked()) {
                this.params.accountTypeIds.add(1);
                this.params.accountTypeIds.add(4);
                this.params.accountTypeIds.add(5);
            }
            if (createSwitch.isChecked()) {
                this.params.accountTypeIds.add(2);
            }
            if (deleteSwitch.isChecked()) {
                this.params.accountTypeIds.add(6);
            }
            if (exportSwitch.isChecked()) {
                this.params.accountTypeIds.add(7);
            }
            if (printSwitch.isChecked()) {
                this.params.accountTypeIds.add(3);
            }
        }
        return this.params;
    }
    /**
     * Finds every child view, wires the click handlers and sets the initial state; call it once,
     * before setParams.
     */
    public void bindViews(){
        adminButton =findViewById(ResourceIds.admin_button);
        operatorButton =findViewById(ResourceIds.operator_button);
        customButton =findViewById(ResourceIds.custom_button);
        allButton =findViewById(ResourceIds.all_button);
        ownButton =findViewById(ResourceIds.own_button);
        toggleEditButton =findViewById(ResourceIds.toggle_edit_button);
        selectAllButton =findViewById(ResourceIds.select_all_button);
        cancelButton =findViewById(ResourceIds.cancel_button);
        resetButton=findViewById(ResourceIds.reset_button);
        saveButton =findViewById(ResourceIds.save_button);
        ownerSwitch =findViewById(ResourceIds.owner_switch);
        viewSwitch =findViewById(ResourceIds.view_switch);
        createSwitch =findViewById(ResourceIds.create_switch);
        deleteSwitch =findViewById(ResourceIds.delete_switch);
        exportSwitch =findViewById(ResourceIds.export_switch);
        printSwitch =findViewById(ResourceIds.print_switch);
        allDataSwitch =findViewById(ResourceIds.all_data_switch);
        ownDataSwitch =findViewById(ResourceIds.own_data_switch);
        reportSwitch = findViewById(ResourceIds.report_switch);
        ownerPanel=findViewById(ResourceIds.owner_panel);
        titleText =findViewById(ResourceIds.title_text);
        modeLabel =findViewById(ResourceIds.mode_label);
        summaryText =findViewById(ResourceIds.summary_text);
        editPanel=findViewById(ResourceIds.edit_panel);
        advancedPanel=findViewById(ResourceIds.advanced_panel);
        // The view switch covers three account types, so its label joins their three names.
        viewSwitch.setText(AppUtils.getString2(ResourceIds2.account_type_1)
                +", "+AppUtils.getString2(ResourceIds2.account_type_4)
                +", "+AppUtils.getString2(ResourceIds2.account_type_5));
        adminButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applyShareMode(ShareParamsView.this, UserAccess.AccessRole.Admin);
            }
        });
        operatorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applyShareMode(ShareParamsView.this, UserAccess.AccessRole.Operator);
            }
        });
        // Custom only opens the edit panel; the role becomes Custom only when the switches no
        // longer fit a preset.
        customButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applyEditVisible(ShareParamsView.this, true);
            }
        });
        allButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applyEditType(ShareParamsView.this, UserAccess.EditScope.All);
            }
        });
        ownButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applyEditType(ShareParamsView.this, UserAccess.EditScope.Own);
            }
        });
        toggleEditButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles from the panel's current visibility rather than a stored flag.
                applyEditVisible(ShareParamsView.this, editPanel.getVisibility()!=VISIBLE);
            }
        });
        selectAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the five permission switches, then only infers the role again; the three
                // flag switches keep their state.
                viewSwitch.setChecked(true);
                createSwitch.setChecked(true);
                exportSwitch.setChecked(true);
                deleteSwitch.setChecked(true);
                printSwitch.setChecked(true);
                applySelectAll(ShareParamsView.this);
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ShareParamsView.this.listener !=null){
                    // The receiver gets this view's own params object, freshly written from the
                    // controls.
                    ShareParamsView.this.listener.onSubmit( ShareParamsView.this.getParams());
                }
            }
        });
        resetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ShareParamsView.this.listener !=null){
                    // Reset sends null, so the listener has to accept a null record.
                    ShareParamsView.this.listener.onSubmit( null);
                }
            }
        });
        ownerSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch has already toggled when the click listener runs, so checking it
                // selects Own and unchecking it selects None; All is reachable only through its
                // button.
                applyEditType(ShareParamsView.this, ownerSwitch.isChecked()? UserAccess.EditScope.Own: UserAccess.EditScope.None);
            }
        });

        // The permission switches can change the advanced panel, so they refresh it; the three
        // flag switches below only rebuild the summary.
        viewSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshAdvancedPanel(ShareParamsView.this);
            }
        });
        createSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshAdvancedPanel(ShareParamsView.this);
            }
        });
        exportSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshAdvancedPanel(ShareParamsView.this);
            }
        });
        deleteSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshAdvancedPanel(ShareParamsView.this);
            }
        });
        printSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshAdvancedPanel(ShareParamsView.this);
            }
        });
        allDataSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSummary();
            }
        });
        reportSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSummary();
            }
        });
        ownDataSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSummary();
            }
        });
        // Starts collapsed, with the Admin preset loaded into the default params; a later
        // setParams replaces this state.
        applyEditVisible(this,false);
        applyShareMode(this, UserAccess.AccessRole.Admin);
    }
    /**
     * Keeps the caller's object by reference, so later getParams calls write into it. It also
     * relabels the save button and reloads every control.
     */
    public void setParams(UserAccess params){
        this.params=params;
        this.saveButton.setText(ResourceIds2.save_changes);
        loadParams();
    }
    /**
     * Each static helper only forwards to the matching instance method of the view passed in.
     */
    static void applyEditVisible(ShareParamsView instance,boolean val){
        instance.setEditVisible(val);
    }
    static void applyEditType(ShareParamsView instance, UserAccess.EditScope type){
        instance.setEditType(type);
    }
    static  void applyShareMode(ShareParamsView instance,UserAccess.AccessRole role){
        instance.setShareMode(role);
    }
    static void refreshAdvancedPanel(ShareParamsView instance){
        instance.updateAdvancedPanel();
    }
    static void applySelectAll(ShareParamsView instance){
        instance.syncShareMode();
    }
}
