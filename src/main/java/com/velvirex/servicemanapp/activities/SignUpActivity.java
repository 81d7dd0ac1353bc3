/*
 * Runs a sign-up form where the user types their details, picks fixed values from bottom-sheet
 * lists, and attaches a profile photo or a document image from the camera or the gallery.
 * Everything starts from the click listeners set up in onCreate. The sign-up button runs
 * validateFields and, only when it passes, shows a success dialog that closes the screen. The
 * upload button and the profile image open the same upload dialog, and the isUpdatingProfile flag
 * set just before decides where onActivityResult sends the returned image. When a permission
 * request is needed, the chosen source is kept in pendingSource so onRequestPermissionsResult can
 * open it after a grant.
 */
package com.velvirex.servicemanapp.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.velvirex.servicemanapp.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.Arrays;
import java.util.List;

public class SignUpActivity extends AppCompatActivity {

    /**
     * These two codes serve both as the source type passed between the upload methods and as the
     * startActivityForResult request codes that onActivityResult branches on, so they must stay
     * distinct.
     */
    private static final int REQUEST_CAMERA = 101;
    private static final int REQUEST_GALLERY = 102;
    /**
     * Lets onRequestPermissionsResult ignore permission results that come from other requests.
     */
    private static final int PERMISSION_CODE = 1001;

    private EditText etFullName, etMobileNumber, etEmail, etIdNumber, etVehicleNumber, etAddress, etReferralCode, etReferralNid;
    private EditText etDay, etMonth, etYear;
    private RelativeLayout rlNidType, rlVehicleType, rlGender, rlDivision, rlCity;
    private TextView tvNidType, tvVehicleType, tvGender, tvDivision, tvCity;
    private MaterialButton btnUploadDocs, btnSignUp;
    private ImageView btnBack, ivProfile;

    /**
     * Set from each gallery result and used straight away to show the profile image.
     */
    private Uri imageUri;
    /**
     * Set to true by a tap on the profile image and to false by the upload button, then read when
     * the picked image comes back; it keeps its value until the next of those taps.
     */
    private boolean isUpdatingProfile = false;
    /**
     * Becomes true only after a successful camera or gallery result in document mode and is never
     * reset; validateFields makes it the last check.
     */
    private boolean isDocumentUploaded = false;
    /**
     * The source to open once permissions are granted, overwritten on each request; it defaults to
     * the gallery.
     */
    private int pendingSource = REQUEST_GALLERY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A white status bar needs the light-status-bar flag below so the system icons are drawn
        // dark and stay visible.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        setContentView(R.layout.activity_signup);

        // Views must be looked up before the listeners are attached, because setupClickListeners
        // only wires the views it finds.
        initViews();
        setupClickListeners();
    }

    private void initViews() {
        etFullName = findViewById(R.id.etFullName);
        etMobileNumber = findViewById(R.id.etMobileNumber);
        etEmail = findViewById(R.id.etEmail);
        etIdNumber = findViewById(R.id.etIdNumber);
        etVehicleNumber = findViewById(R.id.etVehicleNumber);
        etAddress = findViewById(R.id.etAddress);
        etReferralCode = findViewById(R.id.etReferralCode);
        etReferralNid = findViewById(R.id.etReferralNid);
        
        etDay = findViewById(R.id.etDay);
        etMonth = findViewById(R.id.etMonth);
        etYear = findViewById(R.id.etYear);

        ivProfile = findViewById(R.id.ivProfile);
        btnBack = findViewById(R.id.btnBack);
        btnUploadDocs = findViewById(R.id.btnUploadDocs);
        btnSignUp = findViewById(R.id.btnSignUp);

        rlNidType = findViewById(R.id.rlNidType);
        rlVehicleType = findViewById(R.id.rlVehicleType);
        rlGender = findViewById(R.id.rlGender);
        rlDivision = findViewById(R.id.rlDivision);
        rlCity = findViewById(R.id.rlCity);

        tvNidType = findViewById(R.id.tvNidType);
        tvVehicleType = findViewById(R.id.tvVehicleType);
        tvGender = findViewById(R.id.tvGender);
        tvDivision = findViewById(R.id.tvDivision);
        tvCity = findViewById(R.id.tvCity);
    }

    private void setupClickListeners() {
        // Each listener is attached only if its view exists in the layout.
        if (btnBack != null) btnBack.setOnClickListener(v -> finish());
        
        if (btnSignUp != null) {
            btnSignUp.setOnClickListener(v -> {
                if (validateFields()) {
                    showSuccessDialog();
                }
            });
        }
        
        if (btnUploadDocs != null) {
            btnUploadDocs.setOnClickListener(v -> {
                isUpdatingProfile = false;
                showUploadDialog();
            });
        }
        
        if (ivProfile != null) {
            ivProfile.setOnClickListener(v -> {
                isUpdatingProfile = true;
                showUploadDialog();
            });
        }

        // Each picker row opens a sheet with a fixed option list and writes the chosen option into
        // its own TextView, which validateFields later compares with a placeholder.
        if (rlNidType != null) rlNidType.setOnClickListener(v -> showSelectionSheet("Select ID Type", Arrays.asList("NID", "Driving License", "Passport"), tvNidType));
        if (rlVehicleType != null) rlVehicleType.setOnClickListener(v -> showSelectionSheet("Select Vehicle", Arrays.asList("Bike", "Car", "Cycle", "Van"), tvVehicleType));
        if (rlGender != null) rlGender.setOnClickListener(v -> showSelectionSheet("Select Gender", Arrays.asList("Male", "Female", "Other"), tvGender));
        if (rlDivision != null) rlDivision.setOnClickListener(v -> showSelectionSheet("Select Division", Arrays.asList("Dhaka", "Chittagong", "Rajshahi", "Khulna", "Barisal", "Sylhet", "Rangpur", "Mymensingh"), tvDivision));
        if (rlCity != null) rlCity.setOnClickListener(v -> showSelectionSheet("Select City", Arrays.asList("Tangail", "Gazipur", "Narayanganj", "Cumilla", "Bogura", "Sylhet"), tvCity));
    }

    /**
     * Checks run top to bottom and stop at the first failure, so the user sees one toast at a
     * time. Text is trimmed first, so a name of "   " becomes "" and gives "Full Name is
     * required".
     */
    private boolean validateFields() {
        // Basic Info Validation
        if (TextUtils.isEmpty(etFullName.getText().toString().trim())) {
            showError("Full Name is required");
            return false;
        }
        if (TextUtils.isEmpty(etMobileNumber.getText().toString().trim())) {
            showError("Mobile Number is required");
            return false;
        }
        if (TextUtils.isEmpty(etEmail.getText().toString().trim())) {
            showError("Email Address is required");
            return false;
        }
        if (TextUtils.isEmpty(etIdNumber.getText().toString().trim())) {
            showError("ID Number is required");
            return false;
        }
        // Any one empty part fails the whole date; the values are not parsed or range-checked
        // here.
        if (TextUtils.isEmpty(etDay.getText().toString().trim()) || 
            TextUtils.isEmpty(etMonth.getText().toString().trim()) || 
            TextUtils.isEmpty(etYear.getText().toString().trim())) {
            showError("Date of Birth is required");
            return false;
        }

        // Personal Info Validation
        if (TextUtils.isEmpty(etVehicleNumber.getText().toString().trim())) {
            showError("Vehicle Number is required");
            return false;
        }
        // A picker counts as unset while its text still equals the placeholder, compared
        // case-insensitively; any option written by showSelectionSheet passes.
        if (tvGender.getText().toString().equalsIgnoreCase("Select Gender")) {
            showError("Gender selection is required");
            return false;
        }
        if (tvDivision.getText().toString().equalsIgnoreCase("Select Division")) {
            showError("Division selection is required");
            return false;
        }
        if (tvCity.getText().toString().equalsIgnoreCase("Select City")) {
            showError("City selection is required");
            return false;
        }
        if (TextUtils.isEmpty(etAddress.getText().toString().trim())) {
            showError("Address is required");
            return false;
        }

        // Document Upload Validation
        if (!isDocumentUploaded) {
            showError("Please upload vehicle documents");
            return false;
        }

        return true;
    }

    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The dialog cannot be cancelled, so the OK button is its only exit, and that button also
     * finishes this activity.
     */
    private void showSuccessDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_signup_success);

        Window window = dialog.getWindow();
        if (window != null) {
            // Full width with a transparent window background, so only the layout's own background
            // is drawn.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        MaterialButton btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Builds one radio button per option and checks the one whose text equals the target's current
     * text. For example, if tvGender shows "Female", the Female button starts checked. A tap
     * writes the option into the target and dismisses the sheet.
     */
    private void showSelectionSheet(String title, List<String> options, TextView targetTextView) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View sheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_selection, null);
        bottomSheetDialog.setContentView(sheetView);

        TextView tvTitle = sheetView.findViewById(R.id.tvSheetTitle);
        RadioGroup rgOptions = sheetView.findViewById(R.id.rgOptions);
        tvTitle.setText(title);

        for (String option : options) {
            RadioButton rb = (RadioButton) LayoutInflater.from(this).inflate(R.layout.item_bottom_sheet_radio, null);
            rb.setText(option);
            // A unique id per button lets the RadioGroup track which one is checked.
            rb.setId(View.generateViewId());

            if (targetTextView.getText().toString().equals(option)) {
                rb.setChecked(true);
            }

            rgOptions.addView(rb);
            // A click listener fires even when the option is already checked, so tapping the
            // current choice still closes the sheet.
            rb.setOnClickListener(v -> {
                targetTextView.setText(option);
                bottomSheetDialog.dismiss();
            });
        }

        bottomSheetDialog.show();
    }

    /**
     * Both source options ask for permissions, then open their source and close this dialog; the
     * close icon only dismisses it.
     */
    private void showUploadDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_upload_documents);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ImageView ivClose = dialog.findViewById(R.id.ivClose);
        LinearLayout llCapturePhoto = dialog.findViewById(R.id.llCapturePhoto);
        LinearLayout llBrowseGallery = dialog.findViewById(R.id.llBrowseGallery);

        ivClose.setOnClickListener(v -> dialog.dismiss());
        llCapturePhoto.setOnClickListener(v -> { 
            checkPermissionAndOpenSource(REQUEST_CAMERA); 
            dialog.dismiss(); 
        });
        llBrowseGallery.setOnClickListener(v -> { 
            checkPermissionAndOpenSource(REQUEST_GALLERY); 
            dialog.dismiss(); 
        });

        dialog.show();
    }

    /**
     * Camera and storage access are both required whichever source is chosen. If either is denied,
     * both are requested and the type is remembered; otherwise the source opens at once.
     */
    private void checkPermissionAndOpenSource(int type) {
        // Android 13 and up grant the photos permission in place of the storage one
        String storage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED ||
                checkSelfPermission(storage) == PackageManager.PERMISSION_DENIED) {
            String[] permissions = {Manifest.permission.CAMERA, storage};
            pendingSource = type; // opened once the permissions are granted
            requestPermissions(permissions, PERMISSION_CODE);
        } else {
            openSource(type);
        }
    }

    /**
     * Any type other than REQUEST_CAMERA opens the gallery picker.
     */
    private void openSource(int type) {
        if (type == REQUEST_CAMERA) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, REQUEST_CAMERA);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQUEST_GALLERY);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CODE) {
            // The result starts true only when there are results and is ANDed with each one. An
            // empty array counts as denied, and [GRANTED, DENIED] gives false.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                Toast.makeText(this, "Permission Granted", Toast.LENGTH_SHORT).show();
                // Resumes the source the user chose before the permission prompt appeared.
                openSource(pendingSource);
            } else {
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, or results with no data, leave the image and both flags unchanged.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                if (requestCode == REQUEST_CAMERA) {
                    // With no output Uri in the capture intent, the camera returns a small
                    // thumbnail bitmap in the "data" extra.
                    Bitmap photo = (Bitmap) data.getExtras().get("data");
                    if (isUpdatingProfile) {
                        ivProfile.setImageBitmap(photo);
                        Toast.makeText(this, "Profile Photo Updated", Toast.LENGTH_SHORT).show();
                    } else {
                        // Marks the document step done and relabels the button so the user can see
                        // it.
                        isDocumentUploaded = true;
                        Toast.makeText(this, "Document Captured Successfully", Toast.LENGTH_SHORT).show();
                        if (btnUploadDocs != null) btnUploadDocs.setText("Document Uploaded");
                    }
                } else if (requestCode == REQUEST_GALLERY) {
                    // The gallery picker returns the chosen image as the intent's data Uri.
                    imageUri = data.getData();
                    if (isUpdatingProfile) {
                        ivProfile.setImageURI(imageUri);
                        Toast.makeText(this, "Profile Image Selected", Toast.LENGTH_SHORT).show();
                    } else {
                        isDocumentUploaded = true;
                        Toast.makeText(this, "Document Selected Successfully", Toast.LENGTH_SHORT).show();
                        if (btnUploadDocs != null) btnUploadDocs.setText("Document Uploaded");
                    }
                }
            }
        }
    }

}
