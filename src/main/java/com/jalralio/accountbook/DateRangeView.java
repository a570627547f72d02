/*
 * Shows a date range with start and end pickers, clear buttons, four switches and a note field,
 * all held in the shared DateRange object. After construction the caller sets host and calls
 * bindViews, which finds the child views, wires their handlers and paints the range once. Each
 * date handler clamps the chosen day against minDate and the other bound, stores it, pulls the
 * inputs into the range and repaints. The two action buttons only pull the inputs into the range
 * and notify changeListener. isInRange lets other code test a date against the stored bounds.
 */
package com.jalralio.accountbook;

import I0.DefterApi;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.util.AppUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.Calendar;
import java.util.Date;

public class DateRangeView extends LinearLayout {
    /**
     * Inflates the layout and attaches it to this view, so the findViewById lookups in bindViews
     * search these children. host is not set here and stays null until the caller assigns it.
     */
    public DateRangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.date_range_view, this, true);
    }
    /**
     * Carries no data, so the receiver reads range itself after it has been refreshed from the
     * inputs.
     */
    public interface ConfirmListener{
        void onConfirm();
    }
    /**
     * minDate is the lowest allowed start and the value the clear-start button restores. A null
     * endDate means no upper bound, and a null startDate makes the start text show its empty
     * message.
     */
    public class DateRange{
        Date minDate=null;
        Date startDate=null;
        Date endDate=null;
        boolean includeStart=true;
        boolean includeEnd=true;
        boolean includeOther=false;
        boolean allSelected=true;
        String note=null;
    }
    public ConfirmListener changeListener=null;
    public DateRange range=new DateRange();
    /**
     * Must be assigned before bindViews and refreshViews, which resolve strings, settings and the
     * current user through it.
     */
    public BaseActivity host=null;
    private Button confirmButton=null;
    private Button applyButton=null;
    private TextView startText=null;
    private Button startPickerButton=null;
    private ImageButton clearStartButton=null;
    private TextView endText=null;
    private Button endPickerButton=null;
    private ImageButton clearEndButton=null;
    private SwitchCompat includeStartSwitch=null;
    private SwitchCompat includeEndSwitch=null;
    private SwitchCompat includeOtherSwitch=null;
    private SwitchCompat allSwitch=null;
    private EditText noteInput=null;
    /**
     * Call once after host is set; the final refreshViews paints the current range into the views
     * just found.
     */
    public void bindViews(){
        confirmButton=findViewById(ResourceIds.save_button);
        applyButton=findViewById(ResourceIds.reset_button);
        startText=findViewById(ResourceIds.start_text);
        startPickerButton=findViewById(ResourceIds.start_picker_button);
        clearStartButton=findViewById(ResourceIds.clear_start_button);
        endText=findViewById(ResourceIds.end_text);
        endPickerButton=findViewById(ResourceIds.end_picker_button);
        clearEndButton=findViewById(ResourceIds.clear_end_button);
        includeStartSwitch=findViewById(ResourceIds.include_start_switch);
        includeEndSwitch=findViewById(ResourceIds.include_end_switch);
        includeOtherSwitch=findViewById(ResourceIds.include_other_switch);
        allSwitch=findViewById(ResourceIds.all_switch);
        noteInput=findViewById(ResourceIds.note_input);
        allSwitch.setText(host.resolveString(ResourceIds2.include_all)+" "+host.resolveString(ResourceIds2.all_records)+" ");
        // Both action buttons behave the same: they copy the switches and note into range, then
        // notify the listener if one is set.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readViews();
                if(changeListener!=null){
                    changeListener.onConfirm();
                }
            }
        });
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readViews();
                if(changeListener!=null){
                    changeListener.onConfirm();
                }
            }
        });
        startPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current start, so startDate and minDate must both be
                // non-null when this button is used.
                Calendar now =Calendar.getInstance();
                now.setTime(range.startDate);
                AppUtils.showDateTimePicker(host, now, now,Calendar.getInstance(), false, host.resolveString(ResourceIds2.select_date), new DefterApi.Callback() {

                    @Override
                    public void onResult(Object data) {
                        onDatePicked((Calendar) data);
                    }

                    public void onDatePicked(Calendar date) {
                        if(date != null){
                            Date newDate=date.getTime();
                            // Clamps the pick into [minDate, endDate]. A day before minDate stores
                            // minDate, and with an end set, a day after it stores endDate itself,
                            // so the start never passes the end.
                            if(newDate.compareTo(range.minDate)<0)
                                newDate=range.minDate;
                            else if(range.endDate!=null && newDate.compareTo(range.endDate)>0)
                                newDate=range.endDate;
                            range.startDate =newDate;
                            readViews();
                            refreshViews();
                        }
                    }
                });
            }
        });
        clearStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing restores minDate rather than null; refreshViews then hides this button
                // because start equals minDate.
                range.startDate =range.minDate;
                readViews();
                refreshViews();
            }
        });
        endPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now =Calendar.getInstance();
                // With no end set, the picker opens on today.
                now.setTime(range.endDate!=null?range.endDate:new Date());
                AppUtils.showDateTimePicker(host, now, now,Calendar.getInstance(), false, host.resolveString(ResourceIds2.select_date), new DefterApi.Callback() {

                    @Override
                    public void onResult(Object data) {
                        onDatePicked((Calendar) data);
                    }

                    public void onDatePicked(Calendar date) {
                        if(date != null){
                            Date newDate=date.getTime();
                            // The start bound is checked first, and minDate is checked only when
                            // that does not clamp. For example, with a start set, picking a day
                            // before it stores endDate equal to startDate, which gives a one-point
                            // inclusive range.
                            if(range.startDate!=null && newDate.compareTo(range.startDate)<0)
                                newDate=range.startDate;
                            else if(newDate.compareTo(range.minDate)<0)
                                newDate=range.minDate;
                            range.endDate =newDate;
                            readViews();
                            refreshViews();
                        }
                    }
                });
            }
        });
        clearEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null removes the upper bound, so isInRange stops rejecting late dates and the
                // end text shows its empty message.
                range.endDate =null;
                readViews();
                refreshViews();
            }
        });
        refreshViews();
    }
    /**
     * Both bounds are inclusive: only dates strictly before startDate or strictly after endDate
     * fail, so a date equal to either bound passes. A null date, a null range or an unset bound
     * counts as unconstrained.
     */
    public  boolean isInRange(Date date){
        if(date==null || range ==null)
            return true;
        if(range.startDate!=null && date.compareTo(range.startDate)<0)
            return false;
        if(range.endDate!=null && date.compareTo(range.endDate)>0)
            return false;
        return true;
    }
    public void refreshViews(){
        this.allSwitch.setChecked(this.range.allSelected);
        this.includeStartSwitch.setChecked(this.range.includeStart);
        this.includeEndSwitch.setChecked(this.range.includeEnd);
        this.includeOtherSwitch.setChecked(this.range.includeOther);
        // Each refresh writes the range back over the inputs; the date handlers read the inputs
        // into the range first.
        this.noteInput.setText(this.range.note);
        // The three include switches are relabelled on every refresh from the host's settings name
        // and the current user's full name and email.
        this.includeStartSwitch.setText(host.currentSettings().name);
        this.includeEndSwitch.setText(host.appState().currentUser().getFullName());
        this.includeOtherSwitch.setText(host.appState().currentUser().email);
        if(range.startDate ==null){
            startText.setText(ResourceIds2.no_start_date);
        }else {
            // Hidden while start equals minDate, since clearing would change nothing; when
            // startDate is null its visibility is left as it was.
            clearStartButton.setVisibility(range.minDate.compareTo(range.startDate) == 0? GONE:VISIBLE );
            startText.setText(AppUtils.formatDate(this.range.startDate));
        }
        if(range.endDate ==null){
            endText.setText(ResourceIds2.no_end_date);
        }
        else
        {
            endText.setText(AppUtils.formatDate(this.range.endDate));
        }
        this.clearEndButton.setVisibility(range.endDate ==null? GONE:VISIBLE);
    }
    public void readViews(){
        this.range.allSelected=this.allSwitch.isChecked();
        this.range.includeStart=this.includeStartSwitch.isChecked();
        this.range.includeEnd=this.includeEndSwitch.isChecked();
        this.range.includeOther=this.includeOtherSwitch.isChecked();
        // Concatenating with an empty string turns the Editable into a String, so note is never
        // stored as null.
        this.range.note=""+this.noteInput.getText();
    }
}
