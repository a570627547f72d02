/*
 * Edits one address-book contact. onCreate reads the passed ActivityHolder, which carries either a
 * Contact2 or only an id, and binds the views. It then fills the form from that contact, fetches
 * the contact by id through loadContact, or leaves the form empty for a new entry. updateMode
 * switches the form between a person layout (mode 1) and a company layout (mode 2) by moving two
 * rows between containers, and the chosen mode becomes the saved contact's type. submit and
 * deleteContact send the form through ContactManager and, on success, put the outcome into
 * currentParam and finish with it, so the caller learns whether the contact was updated, created
 * or deleted. The contact, contactId, mode and source fields are written in onCreate and the
 * callbacks, and are read when the request and the analytics event are built.
 */
package com.jalralio.accountbook;

import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;

import app.util.ActivityHolder;
import app.util.AccountSession;
import app.util.Analytics;
import app.util.AppUtils;
import app.util.ContactManager;

import app.model.ApiResponse;
import app.model.Contact2;

import image.ImageLoader;

import I0.DefterApi;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralio.accountbook.views.DialogBuilder;
import com.jalralio.accountbook.views.ListDialogView;

public class ACContactProfile
  extends BaseActivity
{
  EditText jobTitleInput = null;
  
  Button deleteButton = null;
  
  EditText emailInput = null;
  
  ImageView avatarView = null;
  
  Button secondaryButton = null;
  
  /**
   * The contact being shown, or null until it is passed in or loaded; a positive contactId on it
   * makes submit take the update path instead of the create path.
   */
  private Contact2 contact = null;
  
  /**
   * The id to load when only an id was passed in; a value of zero or below means a new contact.
   */
  private int contactId = -1;
  
  View loadingView = null;
  
  View migrateView = null;
  
  EditText firstNameInput = null;
  
  Button primaryButton = null;
  
  EditText companyInput = null;
  
  EditText lastNameInput = null;
  
  EditText phoneInput = null;
  
  /**
   * Where the screen was opened from, sent with the analytics event; onCreate overwrites it with
   * the "source" intent extra, and an empty value is logged as "none".
   */
  private String source = "";
  
  private ImageLoader tracker = null;
  
  /**
   * Validates, sends and logs the form; it returns at once while a request is in progress, so a
   * second tap during a request sends nothing.
   */
  private void submit()
  {
    if (isProgressShowing()) {
      return;
    }
    String localObject = ("" + this.firstNameInput.getText()).trim();
    // Nothing is sent while the first name is blank.
    if (AppUtils.isEmpty(localObject)) {
      return;
    }
    setProgressVisible(true);
    boolean bool;
    // A contact with a positive id is updated; otherwise a new one is created in the current book.
    if ((this.contact != null) && (this.contact.contactId > 0)) {
      bool = true;
    } else {
      bool = false;
    }
    Contact2 localContact2 = buildContactFromInputs();
    if (bool) {
      // Existing contacts go through ContactManager.saveContact; on success the returned contact
      // is attached to currentParam, marked updated and handed back to the caller.
      ContactManager.saveContact(localContact2, new DefterApi.Callback()
      {
        public void onResult(Object paramAnonymousObject)
        {
          handleResult((Contact2)paramAnonymousObject);
        }
        
        public void handleResult(Contact2 paramAnonymousContact2)
        {
          setProgressVisible(false);
          if (paramAnonymousContact2.isSuccess())
          {
            currentParam.setData(paramAnonymousContact2);
            currentParam.status = ActivityHolder.ActivityStatus.updated;
            finishWithResult(currentParam);
            return;
          }
          BaseActivity.logEvent("ContactProfile", new String[] { "log:update-failed" });
          showError(paramAnonymousContact2, "ContactProfile");
        }
      });
    } else {
      // New contacts are sent with the book id; a failure that AppUtils.isTypeInSecondSet accepts
      // opens the registration flow instead of an error message.
      ContactManager.updateContact(appState().getBookId(), localContact2, new DefterApi.Callback()
      {
        public void onResult(Object paramAnonymousObject)
        {
          handleResult((Contact2)paramAnonymousObject);
        }
        
        public void handleResult(Contact2 paramAnonymousContact2)
        {
          setProgressVisible(false);
          if (paramAnonymousContact2.isSuccess())
          {
            currentParam.setData(paramAnonymousContact2);
            currentParam.status = ActivityHolder.ActivityStatus.newlyCreated;
            finishWithResult(currentParam);
            return;
          }
          if (AppUtils.isTypeInSecondSet(paramAnonymousContact2)) {
            ACContactProfile.this.showRegisterDialog();
            return;
          }
          BaseActivity.logEvent("ContactProfile", new String[] { "log:update-failed" });
          ACContactProfile.this.showError(paramAnonymousContact2, "ContactProfile");
        }
      });
    }
    // The event code starts with the purpose: edit_, migrate_ for a passed contact that has info
    // but no positive id, or new_.
    String str;
    if (bool) {
      str = "edit_";
    } else if ((this.contact != null) && (this.contact.info != null)) {
      str = "migrate_";
    } else {
      str = "new_";
    }
    // One letter per field: '_' when empty, upper case when an edit changed it
    String part;
    if (AppUtils.isEmpty(localObject)) {
      part = "_";
    } else if ((bool) && (!localObject.equals(this.contact.firstName))) {
      part = "N";
    } else {
      part = "n";
    }
    str = str + part;
    if (AppUtils.isEmpty(localContact2.lastName)) {
      part = "_";
    } else if ((bool) && (!localContact2.lastName.equals(this.contact.lastName))) {
      part = "S";
    } else {
      part = "s";
    }
    str = str + part;
    if (AppUtils.isEmpty(localContact2.getNormalizedMsisdn())) {
      part = "_";
    } else if ((bool) && (!localContact2.getNormalizedMsisdn().equals(this.contact.getNormalizedMsisdn()))) {
      part = "P";
    } else {
      part = "p";
    }
    str = str + part;
    if (AppUtils.isEmpty(localContact2.email)) {
      part = "_";
    } else if ((bool) && (!localContact2.email.equals(this.contact.email))) {
      part = "E";
    } else {
      part = "e";
    }
    str = str + part;
    if (AppUtils.isEmpty(localContact2.company)) {
      part = "_";
    } else if ((bool) && (!localContact2.company.equals(this.contact.company))) {
      part = "C";
    } else {
      part = "c";
    }
    str = str + part;
    if (AppUtils.isEmpty(localContact2.jobTitle)) {
      part = "_";
    } else if ((bool) && (!localContact2.jobTitle.equals(this.contact.jobTitle))) {
      part = "C";
    } else {
      part = "c";
    }
    // Example: editing a contact whose first name changed, with the same last name and email, no
    // phone, and empty company and job title, gives edit_Ns_e__; for a new contact bool is false,
    // so letters are never upper case.
    String fields = str + part;
    // Three key:value pairs, namely the action, the field code and the source, where the source
    // key tells an edit from an add.
    String[] arrayOfString = new String[3];
    if (bool) {
      str = "update";
    } else {
      str = "add";
    }
    arrayOfString[0] = ("action:" + str);
    arrayOfString[1] = ("contact-fields:" + fields);
    if (bool) {
      str = "edit-source:";
    } else {
      str = "new-source:";
    }
    arrayOfString[2] = (str + (AppUtils.isEmpty(source) ? "none" : source));
    logEvent("ContactProfile", arrayOfString);
  }
  
  ImageView modeIcon = null;
  
  TextView titleText = null;
  
  private int mode = 1;
  
  /**
   * Copies the contact into the inputs and applies its type as the mode; with no contact the
   * person layout is used.
   */
  private void populateFields()
  {
    if (contact == null)
    {
      updateMode(1);
      loadingView.setVisibility(View.VISIBLE);
    }
    else
    {
      companyInput.setText(contact.company);
      firstNameInput.setText(contact.firstName);
      lastNameInput.setText(contact.lastName);
      jobTitleInput.setText(contact.jobTitle);
      emailInput.setText(contact.email);
      phoneInput.setText(contact.getMsisdn());
      // Called after the texts are set, so that updateMode's choice of which field to focus sees
      // the filled fields.
      updateMode(contact.type);
    }
    loadingView.setVisibility(View.GONE);
  }
  
  /**
   * Logs the prompt and, unless the session is already confirmed, opens ACRegister for this
   * screen.
   */
  private void showRegisterDialog()
  {
    Analytics.logEventWithParams("Form", new String[] { "log:show-register" });
    if (AccountSession.isConfirmed()) {
      return;
    }
    ACRegister.startForPurpose(this, true, "contactprofile", new DefterApi.Callback()
    {
      public void onResult(Object paramAnonymousObject)
      {
        handleRegisterResult((ACRegister.RegisterArgs)paramAnonymousObject);
      }
      
      public void handleRegisterResult(ACRegister.RegisterArgs paramAnonymousRegisterArgs)
      {
        if ((paramAnonymousRegisterArgs != null) && (paramAnonymousRegisterArgs.resultOk)) {
          AccountSession.isConfirmed();
        }
      }
    });
  }
  
  /**
   * Asks for confirmation first; only the dialog's delete button calls deleteContact.
   */
  private void confirmDelete()
  {
    DialogBuilder.create(this, resolveString(ResourceIds2.delete), resolveString(ResourceIds2.confirm_delete_message)).addButton(ResourceIds2.delete, DrawableRes.ic_delete, new ListDialogView.ItemAction()
    {
      public void run()
      {
        deleteContact();
      }
    }).addCloseButton().show();
  }
  
  /**
   * Ignored while a request is running or when no contact is set; on success the caller receives
   * the deleted status with no data attached.
   */
  private void deleteContact()
  {
    if (isProgressShowing()) {
      return;
    }
    if (this.contact == null) {
      return;
    }
    setProgressVisible(true);
    ContactManager.deleteContact(this.contact, new DefterApi.Callback()
    {
      public void onResult(Object paramAnonymousObject)
      {
        handleResult((Contact2)paramAnonymousObject);
      }
      
      public void handleResult(Contact2 paramAnonymousContact2)
      {
        setProgressVisible(false);
        if (paramAnonymousContact2.isSuccess())
        {
          currentParam.status = ActivityHolder.ActivityStatus.deleted;
          finishWithResult(currentParam);
          return;
        }
        showError(paramAnonymousContact2, "ContactProfile:delete");
      }
    });
  }
  
  /**
   * Fetches contactId with the "info" argument; on success the result becomes the contact and the
   * form is filled again.
   */
  private void loadContact()
  {
    setProgressVisible(true);
    ContactManager.loadContact(this.contactId, "info", new DefterApi.Callback()
    {
      public void onResult(Object paramAnonymousObject)
      {
        handleResult((Contact2)paramAnonymousObject);
      }
      
      public void handleResult(Contact2 paramAnonymousContact2)
      {
        setProgressVisible(false);
        if (paramAnonymousContact2.isSuccess())
        {
          contact = paramAnonymousContact2;
          populateFields();
          return;
        }
        showError(paramAnonymousContact2, "BookContact");
      }
    });
  }
  
  LinearLayout companyContainer = null;
  
  LinearLayout companyFieldsContainer;
  
  View companyRow = null;
  
  LinearLayout personalContainer = null;
  
  View personalRow = null;
  
  TextView hintText;
  
  TextView noteText = null;
  
  /**
   * Both rows are first detached from their current parents, since Android refuses to add a view
   * that still has a parent. Mode 1 puts companyRow in companyContainer and personalRow in
   * personalContainer. Mode 2 puts personalRow in companyContainer and companyRow in
   * companyFieldsContainer. With any other value neither row is added back.
   */
  private void updateMode(int paramInt) {
	    mode = paramInt;
	    
	    LinearLayout parent = (LinearLayout) personalRow.getParent();
	    parent.removeView(personalRow);
	    
	    parent = (LinearLayout) companyRow.getParent();
	    parent.removeView(companyRow);
	    
    if (mode == 1) {      	    	
      if ((contact != null) && (contact.contactId > 0)) {
    		titleText.setText(ResourceIds2.person);
      } else {
    		titleText.setText(ResourceIds2.new_contact);
      }
      modeIcon.setImageResource(DrawableRes.ic_person);
      modeSwitchButton.setText(ResourceIds2.company);
      
      companyContainer.addView(companyRow);
      
      hintText.setVisibility(View.GONE);
      
      personalContainer.addView(personalRow);
      noteText.setVisibility(View.VISIBLE);
      
      // Focus goes to the first empty field: the first name for persons or the company for
      // companies, then the phone, then the email; if all of them are filled, focus stays where it
      // is.
      if (AppUtils.isEmpty(String.valueOf(firstNameInput.getText()))){
    	  firstNameInput.requestFocus();
    	  return;
      }
      
    } else if (mode == 2) {      	    	
        if ((contact != null) && (contact.contactId > 0)) {
        	titleText.setText(ResourceIds2.company);
        } else {
      		titleText.setText(ResourceIds2.new_company);
        }
        modeIcon.setImageResource(DrawableRes.ic_company);
        modeSwitchButton.setText(ResourceIds2.person);

        companyContainer.addView(personalRow);
        noteText.setVisibility(View.GONE);
        
        
        companyFieldsContainer.addView(companyRow);
        hintText.setVisibility(View.VISIBLE);

        if (AppUtils.isEmpty(String.valueOf(companyInput.getText()))){
      	  companyInput.requestFocus();
      	  return;
        }
     }
      
     if (AppUtils.isEmpty(String.valueOf(phoneInput.getText()))){
   	  phoneInput.requestFocus();
   	  return;
     }
     
     if (AppUtils.isEmpty(String.valueOf(emailInput.getText()))){
      	  emailInput.requestFocus();
      	  return;
      }
     
  }
  
  Button modeSwitchButton = null;
  
  /**
   * Builds the request from the current text, taken as typed and not trimmed; contactId is copied
   * from the shown contact when there is one, and the mode becomes the type.
   */
  private Contact2 buildContactFromInputs()
  {
    Contact2 localContact2 = new Contact2();
    if (contact != null) {
      localContact2.contactId = contact.contactId;
    }
    localContact2.bookId = currentSettings().id;
    localContact2.firstName = String.valueOf(firstNameInput.getText());
    localContact2.lastName = String.valueOf(lastNameInput.getText());
    localContact2.setMsisdn(String.valueOf(phoneInput.getText()));
    localContact2.email = String.valueOf(emailInput.getText());
    localContact2.company = String.valueOf(companyInput.getText());
    localContact2.jobTitle = String.valueOf(jobTitleInput.getText());
    localContact2.type = mode;
    return localContact2;
  }
  
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(LayoutIds.activity_contact_profile);
    setupToolbar();
    setTitle(ResourceIds2.contact_profile);
    setToolbarIcon(DrawableRes.ic_toolbar_contact);
    applyStatusBarColor(ColorIds.contact_status_bar);
    tracker = new ImageLoader(this);
    // A Contact2 in data sets both contact and contactId, a positive id on its own is kept for
    // loading, and message becomes the source.
    ActivityHolder localParam = readParam();
    currentParam = localParam;
    if (localParam != null)
    {
      ApiResponse localObject = localParam.data;
      if ((localObject != null) && ((localObject instanceof Contact2)))
      {
        contact = ((Contact2)localObject);
        contactId = contact.contactId;
      }
      if (contactId <= 0)
      {
        int i = localParam.id;
        if (i > 0) {
          contactId = i;
        }
      }
      source = localParam.message;
    }
    titleText = ((TextView)findViewById(ResourceIds.title_text));
    modeIcon = ((ImageView)findViewById(ResourceIds.mode_icon));
    
    
    
    avatarView = ((ImageView)findViewById(ResourceIds.avatar_image));
    
    secondaryButton = ((Button)findViewById(ResourceIds.secondary_button));
    primaryButton = ((Button)findViewById(ResourceIds.save_button));
    firstNameInput = ((EditText)findViewById(ResourceIds.first_name_input));
    lastNameInput = ((EditText)findViewById(ResourceIds.last_name_input));
    companyInput = ((EditText)findViewById(ResourceIds.company_input));
    companyRow = findViewById(ResourceIds.company_row);
    hintText = (TextView)findViewById(ResourceIds.company_hint_text);
    
    personalRow = findViewById(ResourceIds.personal_row);
    noteText = ((TextView)findViewById(ResourceIds.personal_note_text));
    companyContainer = ((LinearLayout)findViewById(ResourceIds.top_fields_container));
    companyFieldsContainer = ((LinearLayout)findViewById(ResourceIds.company_fields_container));
    personalContainer = ((LinearLayout)findViewById(ResourceIds.personal_fields_container));
    modeSwitchButton = ((Button)findViewById(ResourceIds.mode_switch_button));
    phoneInput = ((EditText)findViewById(ResourceIds.phone_input));
    jobTitleInput = ((EditText)findViewById(ResourceIds.job_title_input));
    emailInput = ((EditText)findViewById(ResourceIds.email_input));
    deleteButton = ((Button)findViewById(ResourceIds.delete_button));
    
    migrateView = findViewById(ResourceIds.migrate_view);
    
    migrateView.setVisibility(View.GONE);
    
    loadingView = findViewById(ResourceIds.loading_view);
    primaryButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        submit();
      }
    });
    deleteButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        confirmDelete();
        BaseActivity.logEvent("ContactProfile", new String[] { "action:delete" });
      }
    });
    phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    // Replaces the source read from the parameters with the intent extra.
    source = getIntent().getStringExtra("source");
    companyInput.setHint(resolveString(ResourceIds2.company) + " " + resolveString(ResourceIds2.name).toLowerCase());
    // A passed contact with an id other than -1 is edited, one with id -1 and info is migrated,
    // and any other is new; without a contact, a positive id starts a load and otherwise the form
    // stays blank.
    if (contact != null)
    {
      if (contact.contactId != -1)
      {
        deleteButton.setVisibility(View.VISIBLE);
        titleText.setText("");
        primaryButton.setText(ResourceIds2.update);
        BaseActivity.logEvent("ContactProfile", new String[] { "show-purpose:update" });
      }
      else if (contact.info != null)
      {
        deleteButton.setVisibility(View.GONE);
        migrateView.setVisibility(View.VISIBLE);
        primaryButton.setText(ResourceIds2.migrate);
        titleText.setText(ResourceIds2.new_contact);
        BaseActivity.logEvent("ContactProfile", new String[] { "show-purpose:migrate" });
      }
      else
      {
        deleteButton.setVisibility(View.GONE);
        primaryButton.setText(ResourceIds2.add);
        titleText.setText(ResourceIds2.new_contact);
        BaseActivity.logEvent("ContactProfile", new String[] { "show-purpose:new" });
      }
    }
    else
    {
      int i = contactId;
      if (i > 0)
      {
        loadContact();
        primaryButton.setText(ResourceIds2.update);
        titleText.setText(ResourceIds2.update);
      }
      else
      {
        deleteButton.setVisibility(View.GONE);
        titleText.setText(ResourceIds2.new_contact);
      }
    }
    // Runs even while loadContact is still pending; with no contact yet it shows the person
    // layout, and the load callback calls it again.
    populateFields();
    logScreenName("ContactProfile");
    modeSwitchButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view) {
        // Mode 1 switches to 2; any other mode switches to 1.
        updateMode( mode == 1 ? 2 : 1);
      }
    });
  }
  
}
