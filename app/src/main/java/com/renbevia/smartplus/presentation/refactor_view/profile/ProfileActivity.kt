/*
 * Profile screen for the signed-in user. It shows the email and name from the locally stored user
 * record and lets the user edit their name, change their password with a six-box confirmation
 * code, log out, delete the account, or save the mesh network export to a file. initView registers
 * observers on the view model's LiveData first. Click handlers then open dialogs and call view
 * model methods, and the results come back through those observers, which update the screen, the
 * local database and the open dialog. The `dialog` field and the widget fields are re-bound each
 * time a dialog opens, so they always point at the latest one.
 */
package com.renbevia.smartplus.presentation.refactor_view.profile

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import co.yonomi.thincloud.tcsdk.ThincloudSDK
import co.yonomi.thincloud.tcsdk.thincloud.exceptions.ThincloudException

import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.presentation.refactor_view.dialog.MessageDialog
import com.renbevia.smartplus.presentation.refactor_view.onboarding.OnBoardingActivity
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.UserEntity
import com.renbevia.smartplus.utils.AppTools
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite

import kotlinx.android.synthetic.main.activity_profile.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

import java.io.File

/**
 * One onClick serves both the screen's buttons and the buttons inside the dialogs it opens,
 * because every listener is set to `this`.
 */
class ProfileActivity : BaseActivity(R.layout.activity_profile,BaseActivity.AutoCheckLocationType.NEVER,false), View.OnClickListener{

    /**
     * Cached user row, delivered by the getUser observer. saveData and the logout handler edit it
     * in place before writing it back through the user DAO.
     */
    var userBean: UserEntity?=null
    val mViewModel: ProfileViewModel by viewModels()
    /**
     * These three are filled by setDialogData right before validation, so they only hold the
     * values from the last Update press.
     */
    private  var confirmationCode:String=""
    private  var newPasswords:String=""
    private  var retypeNewPassword:String=""
    /**
     * Set only in the getUser observer. onClick checks isInitialized and refuses every action
     * until it is set.
     */
    private lateinit var emailId:String
    /**
     * Assigned in the getUser observer. initObserver's local `userID` shadows it, so that method
     * reaches the field through `this.userID`.
     */
    private lateinit var userID:String
    /**
     * The widget fields below point into whichever dialog was opened last and are replaced on each
     * open.
     */
    private var textViewCancel:TextView?=null
    private var textViewUpdate:TextView?=null
    private var textViewPCancel:TextView?=null
    private var textViewPUpdate:TextView?=null
    private var  editTextFName:EditText ?=null
    private var  editTextLName:EditText?=null
    private var editTextNPassword:EditText?=null
    private var editTextRNPassword:EditText?=null
    private var ediTextVerificationOne:EditText?=null
    private var ediTextVerificationTwo:EditText?=null
    private var ediTextVerificationThree:EditText?=null
    private var ediTextVerificationFour:EditText?=null
    private var ediTextVerificationFive:EditText?=null
    private var ediTextVerificationSix:EditText?=null
    private var checkEmail:TextView?=null
    private var progressBar: ProgressBar?=null
    private var progressBarName: ProgressBar?=null
    /**
     * Holds the name or password dialog, whichever was created last. Both the Cancel buttons and
     * the success observers dismiss it through this field.
     */
    private lateinit var dialog:Dialog
    /**
     * Kept so the delete observer can dismiss the confirmation dialog when deletion fails.
     */
    var messageDialog:MessageDialog?=null
    @SuppressLint("SetTextI18n")
    private fun initObserver(){
        // The user id comes from default preferences and falls back to "" when it is absent.
        // Logout writes "" back under the same key.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        val userID = sharedPreferences.getString("user_id", "") ?: ""
        mViewModel.getUser(userID).observe(this, {
            if (it != null) {
                LogUtil.e("User data is init success")
                userBean = it
                // emailId is assigned here; this is the value onClick waits for before it handles
                // any click.
                emailId = userBean?.email!!
                this.userID = userBean?.userId!!
                textViewEmail.text = emailId
                // Show the full name only when both first and last name are filled
                if (!userBean?.firstName.isNullOrEmpty() && !userBean?.lastName.isNullOrEmpty()) {
                    // Example: firstName "Ana" and lastName "Ruiz" display as "Ana Ruiz". If
                    // either is blank, the previous text is left unchanged.
                    textViewDetails.text = "${userBean?.firstName} ${userBean?.lastName}"
                }
            } else {
                LogUtil.e("User data is empty for database")
            }
        })

        // Maps each validation error type to its message. The `when` covers the five listed types
        // and shows the result in a snackbar.
        mViewModel.mInputError.observe(this, {
            val msg = when (it) {
                ProfileViewModel.ErrorMsgType.EMPTY_EMAIL -> getString(R.string.error_email_empty)
                ProfileViewModel.ErrorMsgType.EMPTY_PASSWORD -> getString(R.string.error_password_empty)
                ProfileViewModel.ErrorMsgType.PASSWORDS_NOT_EQUAL -> getString(R.string.error_password_not_same)
                ProfileViewModel.ErrorMsgType.INVALID_USERNAME ->
                    getString(R.string.error_incorrect_username)
                ProfileViewModel.ErrorMsgType.EMPTY_CONFIRMATION_CODE -> getString(R.string.error_code_empty)
            }
            Utility.snackBar(msg, profile_container)
        })



        mViewModel.mForgetError.observe(this, {
            Utility.snackBar(it, profile_container)
        })

        // An empty string means the password change succeeded. Any other value is the error text,
        // and the dialog stays open so the user can fix the input and retry.
        mViewModel.mVerifyForgotPsw.observe(this, {
            if (it.isNotEmpty()) {
                progressBar?.gone()
                Utility.snackBar(
                    it, profile_container, timer = 5000
                )
            } else {
                Utility.snackBar(
                    getString(R.string.changed_password_success), profile_container,
                    timer = 5000
                )
                progressBar?.gone()
                dialog.dismiss()
            }
        })

        // An empty string means the name update succeeded. saveData must run before the label is
        // set, because the label reads the names that saveData has just written into userBean.
        mViewModel.mUserUp.observe(this, {
            if (it.isNotEmpty()) {
                Utility.snackBar(it, profile_container)
                progressBarName?.gone()
            } else {
                saveData(editTextFName?.text.toString().trim(),editTextLName?.text.toString().trim())
                progressBarName?.gone()
                dialog.dismiss()
                textViewDetails?.text = "${userBean?.firstName} ${userBean?.lastName}"
            }
        })
        // On success, credentials and network data are cleared, the cached user row is deleted,
        // and the user is sent to onboarding. On failure, only the confirmation dialog closes and
        // a snackbar reports the error.
        mViewModel.mUserDelete.observe(this,{
            if(it){
                logoutOperation()
                userBean?.let {
                    LogUtil.d("delete user because USER_DELETE API returns succeed ")
                    AppDatabase.instance.getUserDao().deleteUser(it)
                }
                moveTOLogin()
            }else{
                messageDialog?.dismiss()
                Utility.snackBar("Unable to Delete account, try again later.", profile_container)
            }
        })
}

    /**
     * Uses the dialog's focused view, because the keyboard belongs to the dialog window. Nothing
     * happens if no view in the dialog has focus.
     */
    private fun hideKeyboard() {
        val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        dialog.currentFocus?.let {
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Pre-fills the name fields from the cached user. A blank stored name leaves its field empty
     * rather than writing an empty string.
     */
    private fun checkNameLocallyAndUpdate() {
        val firstName = userBean?.firstName
        if (!firstName.isNullOrEmpty()) {
            editTextFName?.setText(firstName)
        }
        val lastName = userBean?.lastName
        if (!lastName.isNullOrEmpty()) {
            editTextLName?.setText(lastName)
        }
    }

    private fun removeNetworkIndicator() {
        relative_proxy_indicator.gone()
    }



    /**
     * Does nothing when no user has been loaded. Otherwise it changes the cached row and then
     * persists it through the DAO.
     */
    private fun saveData(firstName:String,lastName:String) {
        userBean?.let {
            it.firstName = firstName
            it.lastName = lastName
            AppDatabase.instance.getUserDao().updateUser(it)
        }
    }

    /**
     * Reads the widgets by id from the dialog passed in rather than from the cached fields. Each
     * box is trimmed before joining, so boxes holding "1","2","3","4","5","6" give "123456", and
     * an empty box gives a shorter code.
     */
    private fun setDialogData(dialog: Dialog) {
        newPasswords=dialog.findViewById<EditText>(R.id.editTextNPassword).text.toString().trim()
        retypeNewPassword=dialog.findViewById<EditText>(R.id.editTextRNPassword).text.toString().trim()
        val c1=dialog.findViewById<EditText>(R.id.editTextVC_One).text.toString().trim()
        val c2=dialog.findViewById<EditText>(R.id.editTextVC_Two).text.toString().trim()
        val c3=dialog.findViewById<EditText>(R.id.editTextVC_Three).text.toString().trim()
        val c4=dialog.findViewById<EditText>(R.id.editTextVC_Four).text.toString().trim()
        val c5=dialog.findViewById<EditText>(R.id.editTextVC_Five).text.toString().trim()
        val c6=dialog.findViewById<EditText>(R.id.editTextVC_Six).text.toString().trim()

        confirmationCode="$c1${c2}$c3${c4}$c5${c6}"
    }

    /**
     * Auto-advances through the code boxes: one character moves focus to the next box, and
     * emptying a box moves focus back. Example: typing "4" in box three focuses box four; deleting
     * it returns focus to box two.
     */
    private fun setupTextListenerForVerificationCode() {
        ediTextVerificationOne?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.length == 1)
                    ediTextVerificationTwo?.requestFocus()
                else if (s != null && s.isEmpty())
                    // The first box has no previous box, so emptying it just clears its focus.
                    ediTextVerificationOne?.clearFocus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        ediTextVerificationTwo?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.length == 1)
                    ediTextVerificationThree?.requestFocus()
                else if (s != null && s.isEmpty())
                    ediTextVerificationOne?.requestFocus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        ediTextVerificationThree?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.length == 1)
                    ediTextVerificationFour?.requestFocus()
                else if (s != null && s.isEmpty())
                    ediTextVerificationTwo?.requestFocus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        ediTextVerificationFour?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.length == 1)
                    ediTextVerificationFive?.requestFocus()
                else if (s != null && s.isEmpty())
                    ediTextVerificationThree?.requestFocus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        ediTextVerificationFive?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.length == 1)
                    ediTextVerificationSix?.requestFocus()
                else if (s != null && s.isEmpty())
                    ediTextVerificationFour?.requestFocus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        ediTextVerificationSix?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                // The sixth box has no next box, so it only handles moving back when emptied.
                if (s != null && s.isEmpty())
                    ediTextVerificationFive?.requestFocus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

    }

    /**
     * This screen reads nothing from its launching intent.
     */
    override fun initIntent() {
    }
        /**
         * Routes the five screen buttons to onClick.
         */
        fun initListener() {
        imageViewName.setOnClickListener(this)
        textViewChangePassword.setOnClickListener(this)
        btLogoutProfile.setOnClickListener(this)
        btDeleteAccount.setOnClickListener(this)
        btPrintNetwork.setOnClickListener(this)
    }

    /**
     * Uses the toolbar as the action bar with custom display and an up arrow. Up presses are
     * handled by onSupportNavigateUp.
     */
    fun initMembers() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Observers are registered before listeners. Clicks are still refused until the user observer
     * has delivered emailId.
     */
    override fun initView(savedInstanceState: Bundle?) {
        FileWrite.instance.save("ProfileActivity initView")
        initObserver()

        initMembers()
        initListener()
        removeNetworkIndicator()
    }

    /**
     * Every click, including those on dialog buttons, needs emailId. Until the user record
     * arrives, each click logs an error and shows a generic message.
     */
    override fun onClick(v: View?) {
        if (!this::emailId.isInitialized){
            FileWrite.instance.save("email Id not initialized", FileWrite.Level.ERROR)
            Utility.snackBar(getString(R.string.unknown_error), profile_container)
            return
        }
        when (v?.id) {
            R.id.imageViewName -> {
                // A new Dialog is created on every open, which replaces the previous `dialog`
                // reference.
                dialog = Dialog(this)
                dialog.setContentView(R.layout.dialog_edit_name)
                dialog.setCancelable(true)
                textViewCancel = dialog.findViewById(R.id.textViewCancel)
                textViewUpdate = dialog.findViewById(R.id.textViewUpdate)
                editTextFName = dialog.findViewById(R.id.editTextFName)
                editTextLName=dialog.findViewById(R.id.editTextLName)
                progressBarName=dialog.findViewById(R.id.progressBar)
                textViewCancel?.setOnClickListener(this)
                textViewUpdate?.setOnClickListener(this)
                checkNameLocallyAndUpdate()
                editTextFName?.requestFocus()
                dialog.window?.setBackgroundDrawable(
                    ColorDrawable(Color.TRANSPARENT)
                ); /*curve edges */
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                // The first name capitalizes every word. The last name only capitalizes the start
                // of sentences.
                editTextFName?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                editTextLName?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                dialog.show()
            }
            R.id.textViewChangePassword -> {
                dialog = Dialog(this)
                dialog.setContentView(R.layout.dialog_change_password)
                dialog.setCancelable(true)
                textViewPCancel = dialog.findViewById(R.id.textViewPCancel)
                textViewPUpdate = dialog.findViewById(R.id.textViewPUpdate)
                editTextNPassword = dialog.findViewById(R.id.editTextNPassword)
                editTextRNPassword = dialog.findViewById(R.id.editTextRNPassword)

                ediTextVerificationOne=dialog.findViewById(R.id.editTextVC_One)
                ediTextVerificationTwo=dialog.findViewById(R.id.editTextVC_Two)
                ediTextVerificationThree=dialog.findViewById(R.id.editTextVC_Three)
                ediTextVerificationFour=dialog.findViewById(R.id.editTextVC_Four)
                ediTextVerificationFive=dialog.findViewById(R.id.editTextVC_Five)
                ediTextVerificationSix=dialog.findViewById(R.id.editTextVC_Six)
                checkEmail =dialog.findViewById(R.id.checkEmail)
                progressBar = dialog.findViewById(R.id.progressBar)
                textViewPCancel?.setOnClickListener(this)
                textViewPUpdate?.setOnClickListener(this)
                dialog.window?.setBackgroundDrawable(
                    ColorDrawable(Color.TRANSPARENT)
                ); /*curve edges */
                // forgotPassword is called with the stored email every time this dialog opens,
                // before the user types anything.
                mViewModel.forgotPassword(emailId)
                dialog.show()
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                editTextNPassword?.isEnabled = true
                editTextRNPassword?.isEnabled = true
                textViewPUpdate?.isEnabled=true
                // The listeners are attached to the boxes of this new dialog, so boxes from
                // earlier dialogs do not add to them.
                setupTextListenerForVerificationCode()
            }
            R.id.textViewCancel -> {
                dialog.dismiss()
            }
            R.id.textViewUpdate -> {
                // The request is only sent when both trimmed names are non-blank and the email is
                // non-empty.
                if (editTextFName?.text.toString().trim().isEmpty() || editTextLName?.text.toString().trim().isEmpty()||emailId.isEmpty()) {
                    Utility.snackBar(getString(R.string.enter_complete_name), profile_container)
                } else {
                    // When there is a connection, the spinner stays visible until the mUserUp
                    // observer hides it.
                    if (Utility.isConnectedToInternet(this)) {
                        progressBarName?.visibility = View.VISIBLE
                        mViewModel.saveDetails(
                            editTextFName?.text.toString().trim(),
                            editTextLName?.text.toString().trim(),
                            emailId
                        )
                        FileWrite.instance.save("username Changed", FileWrite.Level.ERROR)
                    } else {
                        FileWrite.instance.save("username Changed no internet", FileWrite.Level.ERROR)
                        Utility.snackBar(getString(R.string.NO_INTERNET), profile_container)
                    }
                }
            }
            R.id.textViewPCancel -> {
                dialog.dismiss()
            }
            R.id.textViewPUpdate -> {
                // Order matters: the fields are captured first, then the keyboard is hidden, then
                // the captured values are validated. When validation fails, nothing more happens
                // here.
                setDialogData(dialog)
                hideKeyboard()
                val isValid=mViewModel.validateFieldsForConfirmingCode(newPasswords,retypeNewPassword,confirmationCode)
                if (isValid) {
                    if (Utility.isConnectedToInternet(this)) {
                        // The spinner is hidden by the mVerifyForgotPsw observer on both the
                        // success and the error path.
                        progressBar?.show()
                        mViewModel.verifyForgotPassword(newPasswords,confirmationCode)
                        FileWrite.instance.save("user password Changed", FileWrite.Level.ERROR)
                    } else {
                        Utility.snackBar(getString(R.string.NO_INTERNET), profile_container)
                    }
                }
            }
            // After confirmation, logout clears the SDK and mesh state, blanks the cached user's
            // accessToken, and sets the stored user_id to "". On the next launch, initObserver
            // therefore looks up an empty id.
            R.id.btLogoutProfile -> {
                val messageDialog = MessageDialog(R.layout.dialog_logout).apply {
                    mTitleText = this@ProfileActivity.getString(R.string.label_other_option)
                }
                messageDialog.sureClick {
                    FileWrite.instance.save("LogOut user", FileWrite.Level.INFO)
                    logoutOperation()
                    userBean?.apply {
                        accessToken = ""
                        AppDatabase.instance.getUserDao().updateUser(this)
                    }
                    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                    sharedPreferences.edit {
                        putString("user_id", "")
                    }

                    moveTOLogin()
                    messageDialog.dismiss()
                }
                // The dialog reference is stored so it can be reached later through the
                // messageDialog field.
                messageDialog.show(supportFragmentManager, "androidx.preference.PreferenceFragment.DIALOG")
                this.messageDialog=messageDialog
            }
            R.id.btDeleteAccount -> {
                val messageDialog = MessageDialog(R.layout.dialog_logout).apply {
                    mTitleText = this@ProfileActivity.getString(R.string.do_you_want_to_logout_and_delete)
                }
                messageDialog.sureClick {
                    FileWrite.instance.save("delete user", FileWrite.Level.INFO)
                    // manageUIComponent(true) is called before the request. The outcome then
                    // arrives through the mUserDelete observer, which logs out on success and
                    // dismisses this dialog on failure.
                    messageDialog.manageUIComponent(true)
                    mViewModel.deleteUser()
                 }
                messageDialog.show(supportFragmentManager, "androidx.preference.PreferenceFragment.DIALOG")
                this.messageDialog=messageDialog
            }
            R.id.btPrintNetwork -> {
                // Only a non-empty JSON body is saved, and errorCode is not checked. The file is
                // written on the IO dispatcher, and the snackbar is shown back on Main.
                MeshEngineManager.shared.mEngine.exportNetworkFile { errorCode, jsonBody ->
                    if (jsonBody.isNotEmpty()) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            withContext(Dispatchers.IO) {
                                // The name has a timestamp suffix from AppTools, so each export
                                // creates a new file in the app's internal files directory.
                                val networkJson = File(filesDir,"LocalJson${AppTools.timestampToString()}.txt")
                                networkJson.writeText(AppTools.sortingGsonString(jsonBody))
                            }
                            Utility.snackBar("Save Success", profile_container)
                        }
                    }
                }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation behaves like Back, and then the default handling runs.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    //to clear all credential while logout account
    fun logoutOperation(){
        // An SDK logout failure is only logged, so the mesh and local cleanup below still runs.
        try{
            ThincloudSDK.logout()
        }catch (ex: ThincloudException){
            Timber.e(ex.localizedMessage)
        }

        // The mesh network is disconnected before it is closed.
        MeshEngineManager.shared.mEngine.disconnectNetwork()
        MeshEngineManager.shared.mEngine.closeNetwork()




        // Deletes the stored network files, resets the local network version to 0, and resets the
        // database. The delete observer removes the cached user row after this runs.
        Utility.deleteNetworkFiles(this)
        Utility.setLocalNetworkVersion(this,0)
        Utility.resetCompleteDatabase()
    }

    fun moveTOLogin(){
        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from onboarding cannot
        // return to this screen.
        startActivity(Intent(this,OnBoardingActivity::class.java).apply {
            flags=Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }
}
