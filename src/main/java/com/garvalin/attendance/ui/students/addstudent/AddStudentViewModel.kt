/*
 * Holds the state of a form that creates a new student or edits an existing one, and turns that
 * form into create, update and subscription calls on StudentsRepository. Every user action writes
 * a new copy of AddStudentUiState into one MutableStateFlow, which the screen reads through
 * uiState. In create mode saveStudent validates, creates the student, reads the linked customer ID
 * from the response, then hands off to createSubscription to finish the save. In edit mode
 * updateStudent may create a subscription first and only then sends the profile update. Only
 * recurring courses can be chosen, and a selected profile image must finish its presigned upload
 * before saving is allowed.
 */
package com.garvalin.attendance.ui.students.addstudent

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvalin.attendance.data.model.CourseDto
import com.garvalin.attendance.data.model.CreateStudentEducationProfile
import com.garvalin.attendance.data.model.CreateStudentRequest
import com.garvalin.attendance.data.model.CreateStudentResponse
import com.garvalin.attendance.data.model.CreateSubscriptionRequest
import com.garvalin.attendance.data.model.NotificationPreferencesRequest
import com.garvalin.attendance.data.model.PresignedImageRequest
import com.garvalin.attendance.data.model.SelectedSubscriptionPlanRequest
import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.data.model.SubscriptionDiscountRequest
import com.garvalin.attendance.data.model.SubscriptionDurationRequest
import com.garvalin.attendance.data.model.SubscriptionPaymentDataRequest
import com.garvalin.attendance.data.model.SubscriptionPlanDto
import com.garvalin.attendance.data.model.SubscriptionPlanDurationRequest
import com.garvalin.attendance.data.repository.StudentsRepository
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * editingStudent decides the mode: when it is non-null the form is prefilled from it and
 * saveStudent routes to updateStudent instead of creating a new record, and the subscription
 * becomes optional.
 */
class AddStudentViewModel(
    private val studentsRepository: StudentsRepository,
    private val userId: String,
    private val accountTypeId: String,
    private val editingStudent: StudentDto? = null,
) : ViewModel() {

    /**
     * This is the only mutable state; every handler replaces the whole value with a copy built
     * from the current value, so a handler sees the fields written by earlier calls.
     */
    private val _uiState = MutableStateFlow(AddStudentUiState())
    val uiState: StateFlow<AddStudentUiState> = _uiState.asStateFlow()

    /**
     * Derived on every read from the constructor argument, so the mode never changes during the
     * view model's life.
     */
    val isEditMode: Boolean
        get() = editingStudent != null

    /**
     * The student a create call made, kept so that a save retried after the subscription step
     * failed enrolls that student instead of creating another one.
     */
    private var createdStudent: CreateStudentResponse? = null

    /**
     * The course an edit has already subscribed the student to, so a save retried after the
     * profile update failed does not subscribe again.
     */
    private var subscribedCourseId: String? = null

    init {
        // Today is formatted as yyyy-MM-dd, the same ISO form parseDate reads first, so default
        // dates parse without falling back when the subscription is built.
        val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)

        // For a new student every field falls back to empty except the country code ("+91"), both
        // dates (today) and duration ("1"); a stored admission timestamp keeps only the part
        // before its first "T".
        _uiState.value =
            _uiState.value.copy(
                name = editingStudent?.name.orEmpty(),
                studentId = editingStudent?.memberCode.orEmpty(),
                gender = editingStudent?.educationProfile?.gender.orEmpty(),
                countryCode = editingStudent?.countryCode.orEmpty().ifBlank { "+91" },
                phoneNumber = editingStudent?.contact.orEmpty(),
                registeredDate =
                    editingStudent
                        ?.educationProfile
                        ?.admissionDate
                        ?.substringBefore("T")
                        .orEmpty()
                        .ifBlank { today },
                startDate = today,
                duration = "1",
                profileImageUrl = editingStudent?.image.orEmpty(),
            )

        // In edit mode the course start date defaults to the stored admission date instead of
        // today; registeredDate receives the same value it already got above.
        if (editingStudent != null) {
            val admissionDate =
                editingStudent
                    .educationProfile
                    ?.admissionDate
                    ?.substringBefore("T")
                    .orEmpty()
                    .ifBlank { today }

            _uiState.value =
                _uiState.value.copy(
                    registeredDate = admissionDate,

                    /*
                     * Course ke liye manual join date / start date.
                     * Edit mode me agar student already admitted hai,
                     * to wahi date default me aayegi.
                     */
                    startDate = admissionDate,
                )
        }

        // Courses are requested as soon as the view model exists, so the picker can be filled
        // before the user opens it.
        loadCourses()
    }

    fun uploadProfileImage(
        bytes: ByteArray,
        fileName: String,
        contentType: String = "image/jpeg",
    ) {
        // An empty byte array returns at once and leaves the current image state and any error
        // message untouched.
        if (bytes.isEmpty()) return

        viewModelScope.launch {
            // Clearing the URL while isProfileImageSelected is true is the pair saveStudent
            // checks, so a save cannot go out with an old or missing image while this upload is
            // pending or after it fails.
            _uiState.value =
                _uiState.value.copy(
                    isImageUploading = true,
                    isProfileImageSelected = true,
                    profileImageUrl = "",
                    errorMessage = null,
                )

            try {
                // The target folder is built from accountTypeId, so uploaded images are grouped
                // per account under an education-profile path.
                val presignedImage =
                    studentsRepository.createPresignedImageUrl(
                        PresignedImageRequest(
                            fileName = fileName,
                            contentType = contentType,
                            folder = "$accountTypeId/education-profile",
                        ),
                    )

                // Both the upload URL and the public URL are required; a missing one throws here
                // and lands in the catch below, which shows this message.
                val signedUrl =
                    presignedImage.signedUrl
                        ?: throw IllegalStateException("Image upload URL was not returned")

                val publicUrl =
                    presignedImage.publicUrl
                        ?: throw IllegalStateException("Image public URL was not returned")

                // The body uses the same content type that was declared in the presigned request.
                val body = bytes.toRequestBody(contentType.toMediaType())
                val uploadResponse = studentsRepository.uploadImageToPresignedUrl(signedUrl, body)

                // An unsuccessful HTTP status is turned into an exception so it shares the single
                // catch path with the other failures.
                if (!uploadResponse.isSuccessful) {
                    throw IllegalStateException("Unable to upload image")
                }

                // The public URL is stored only after the bytes are uploaded; this is the value
                // later sent as profileImageUrl in both create and update requests.
                _uiState.value =
                    _uiState.value.copy(
                        profileImageUrl = publicUrl,
                        isImageUploading = false,
                        errorMessage = null,
                    )
            } catch (exception: Exception) {
                // On failure isProfileImageSelected stays true and the URL stays blank, so
                // saveStudent keeps refusing to save until another upload succeeds.
                _uiState.value =
                    _uiState.value.copy(
                        isImageUploading = false,
                        errorMessage = exception.message ?: "Unable to upload image",
                    )
            }
        }
    }

    /**
     * Every field handler also clears errorMessage, so a stale validation message disappears as
     * soon as the user edits the form.
     */
    fun onNameChanged(value: String) {
        _uiState.value = _uiState.value.copy(name = value, errorMessage = null)
    }

    fun onStudentIdChanged(value: String) {
        _uiState.value =
            _uiState.value.copy(
                studentId = value,
                errorMessage = null,
            )
    }

    fun onGenderChanged(value: String) {
        _uiState.value = _uiState.value.copy(gender = value, errorMessage = null)
    }

    fun onCountryCodeChanged(value: String) {
        _uiState.value =
            _uiState.value.copy(
                countryCode = value,
                errorMessage = null,
            )
    }

    /**
     * Keeps only digits and at most 15 of them, so typing "(12) 345-678" stores "12345678"; the
     * country code lives in its own field.
     */
    fun onPhoneNumberChanged(value: String) {
        val phone =
            value
                .filter { it.isDigit() }
                .take(15)

        _uiState.value =
            _uiState.value.copy(
                phoneNumber = phone,
                errorMessage = null,
            )
    }

    /**
     * Dates are stored exactly as given; validate only checks them for blankness, and the start
     * date is parsed later in createSubscription.
     */
    fun onRegisteredDateChanged(value: String) {
        _uiState.value =
            _uiState.value.copy(
                registeredDate = value,
                errorMessage = null,
            )
    }

    fun onStartDateChanged(value: String) {
        _uiState.value =
            _uiState.value.copy(
                startDate = value,
                errorMessage = null,
            )
    }

    /**
     * The check trims and lowercases feeModel, so " Recurring " passes while a null billingConfig
     * or fee model is rejected.
     */
    fun onCourseSelected(course: CourseDto) {
        /*
         * Agar koi bhi non-recurring course open ho, to wo yahin block ho jaaye.
         */
        if (course.billingConfig?.feeModel?.trim()?.lowercase() != "recurring") {
            _uiState.value =
                _uiState.value.copy(
                    selectedCourse = null,
                    registrationFee = "",
                    amount = "",
                    billingType = "",
                    duration = "1",
                    errorMessage = "Only recurring courses can be selected.",
                )

            // A rejection also clears any earlier course and its prices, so the form is never left
            // showing values from a course the user did not end up with.
            Log.w(
                "CourseSelection",
                """
                Non-recurring course rejected.

                courseId=${course.id}
                courseTitle=${course.title}
                feeModel=${course.billingConfig?.feeModel}
                """.trimIndent(),
            )

            return
        }

        /*
         * Recurring course select hua.
         *
         * duration = manual subscription duration, default 1
         */
        val registrationFee =
            formatAmount(
                course.billingConfig
                    ?.registrationFee
                    ?: 0.0,
            )

        // A missing registration fee becomes "0", but a missing or non-positive amount leaves the
        // field empty, so the user must type one before validate accepts it; amount 1500.0 shows
        // as "1500" and 99.5 as "99.5".
        val amount =
            course.billingConfig
                ?.amount
                ?.takeIf {
                    it > 0.0
                }
                ?.let(::formatAmount)
                .orEmpty()

        // Only the billing type is copied as text; fee model, plans and package duration are read
        // later from selectedCourse itself.
        val billingType =
            course.billingConfig
                ?.billingType
                ?.trim()
                .orEmpty()

        // Selecting a course always resets duration to "1", discarding a duration typed for an
        // earlier course.
        _uiState.value =
            _uiState.value.copy(
                selectedCourse = course,
                registrationFee = registrationFee,
                amount = amount,
                billingType = billingType,
                duration = "1",
                errorMessage = null,
            )

        Log.d(
            "CourseSelection",
            """
            ========================================
            SELECTED COURSE
            ========================================

            courseId=${course.id}
            courseTitle=${course.title}

            feeModel=${course.billingConfig?.feeModel}

            registrationFee=${course.billingConfig?.registrationFee}

            amount=${course.billingConfig?.amount}

            billingType=${course.billingConfig?.billingType}

            packageDuration=${course.billingConfig?.packageDuration?.value}
            packageDurationUnit=${course.billingConfig?.packageDuration?.unit}

            recurringCycleKey=${course.billingConfig?.recurringBillingCycle?.key}
            recurringCycleName=${course.billingConfig?.recurringBillingCycle?.name}

            subscriptionPlans=${course.subscriptionPlans.size}

            duration=1

            ========================================
            """.trimIndent(),
        )
    }

    /**
     * Returns the course fields to the same empty state a rejected course leaves, but without an
     * error message; in edit mode this makes the save skip enrollment.
     */
    fun clearCourseSelection() {
        _uiState.value =
            _uiState.value.copy(
                selectedCourse = null,
                registrationFee = "",
                amount = "",
                billingType = "",
                duration = "1",
                errorMessage = null,
            )
    }

    /**
     * Amount fields pass through filterAmount, so letters, minus signs and any second decimal
     * point are dropped as the user types.
     */
    fun onRegistrationFeeChanged(value: String) {
        _uiState.value =
            _uiState.value.copy(
                registrationFee = filterAmount(value),
                errorMessage = null,
            )
    }

    fun onAmountChanged(value: String) {
        _uiState.value =
            _uiState.value.copy(
                amount = filterAmount(value),
                errorMessage = null,
            )
    }

    /**
     * Keeps at most three digits and clamps to at least 1, so a cleared field or "0" becomes "1",
     * "05" becomes "5" and "1234" becomes "123"; the stored duration is never blank or zero.
     */
    fun onDurationChanged(value: String) {
        val cleanValue =
            value
                .filter { it.isDigit() }
                .take(3)

        val duration =
            cleanValue
                .toIntOrNull()
                ?.coerceAtLeast(1)
                ?: 1

        _uiState.value =
            _uiState.value.copy(
                duration = duration.toString(),
                errorMessage = null,
            )
    }

    /**
     * Returns early while isCoursesLoading is set; the flag is raised inside the coroutine and
     * cleared on both success and failure.
     */
    fun loadCourses() {
        if (_uiState.value.isCoursesLoading) return

        viewModelScope.launch {
            _uiState.value =
                _uiState.value.copy(
                    isCoursesLoading = true,
                    errorMessage = null,
                )

            // Requests only the first page, up to 200 courses, with an empty search and status
            // "all", then keeps the recurring ones using the same trimmed, lowercased test as
            // onCourseSelected.
            studentsRepository
                .getCourses(
                    page = 1,
                    limit = 200,
                    search = "",
                    status = "all",
                ).onSuccess { courses ->
                    val recurringCourses =
                        courses.filter { course ->
                            course.billingConfig?.feeModel?.trim()?.lowercase() == "recurring"
                        }

                    // The log lists each recurring course with its billing values, which are the
                    // same fields onCourseSelected copies into the form.
                    Log.d(
                        "RecurringCourses",
                        """
                        ========================================
                        COURSE FILTER
                        ========================================

                        Total API courses:
                        ${courses.size}

                        Recurring courses:
                        ${recurringCourses.size}

                        ========================================
                        RECURRING COURSE LIST
                        ========================================

                        ${
                            recurringCourses.joinToString(separator = "\n\n") { course ->
                                """
                                Course ID:
                                ${course.id}

                                Course:
                                ${course.title}

                                Fee Model:
                                ${course.billingConfig?.feeModel}

                                Registration Fee:
                                ${course.billingConfig?.registrationFee}

                                Amount:
                                ${course.billingConfig?.amount}

                                Billing Type:
                                ${course.billingConfig?.billingType}

                                Subscription Plans:
                                ${course.subscriptionPlans.size}
                                """.trimIndent()
                            }
                        }

                        ========================================
                        """.trimIndent(),
                    )

                    // The filtered list replaces the previous one; a course already selected stays
                    // selected even if it is not in the new list.
                    _uiState.value =
                        _uiState.value.copy(
                            courses = recurringCourses,
                            isCoursesLoading = false,
                            errorMessage = null,
                        )
                }.onFailure { exception ->
                    Log.e(
                        "RecurringCourses",
                        "Unable to load courses",
                        exception,
                    )

                    // On failure the old course list is kept and the exception message, or a fixed
                    // fallback, is shown.
                    _uiState.value =
                        _uiState.value.copy(
                            isCoursesLoading = false,
                            errorMessage = exception.message ?: "Unable to load courses.",
                        )
                }
        }
    }

    /**
     * Checks run in a fixed order: an active save, an image upload in progress, a failed upload,
     * form validation, then the mode split; each failure writes one message and stops.
     */
    fun saveStudent() {
        val state = _uiState.value

        // A second call while a save is running does nothing, so one tap cannot overlap another
        // request.
        if (state.isLoading) return

        if (state.isImageUploading) {
            _uiState.value =
                state.copy(
                    errorMessage = "Please wait for the profile image to finish uploading.",
                )
            return
        }

        // A selected image whose upload failed is left with a blank URL, and saving is blocked
        // until the user uploads again.
        if (state.isProfileImageSelected && state.profileImageUrl.isBlank()) {
            _uiState.value =
                state.copy(
                    errorMessage = "The profile image could not be uploaded. Please try again.",
                )
            return
        }

        // Enrollment is optional in edit mode and happens only when a course was picked, while a
        // new student must always be enrolled, so subscription fields are always validated on
        // create.
        val shouldEnrollInCourse =
            if (isEditMode) {
                state.selectedCourse != null
            } else {
                true
            }

        val validationError =
            validate(
                state = state,
                requireSubscription = shouldEnrollInCourse,
            )

        if (validationError != null) {
            _uiState.value =
                state.copy(
                    errorMessage = validationError,
                )
            return
        }

        // editingStudent is non-null here because isEditMode is derived from it.
        if (isEditMode) {
            updateStudent(
                state = state,
                student = editingStudent!!,
                course = state.selectedCourse,
            )
            return
        }

        val course = state.selectedCourse

        // These checks repeat parts of validate so that course and selectedPlan are non-null local
        // values for the rest of the method.
        if (course == null) {
            _uiState.value =
                state.copy(
                    errorMessage = "Please select a course.",
                )
            return
        }

        /*
         * Extra safety:
         * Agar koi non-recurring course bahar se aa bhi jaaye,
         * to student create hi nahi hoga.
         */
        if (course.billingConfig?.feeModel?.trim()?.lowercase() != "recurring") {
            _uiState.value =
                state.copy(
                    errorMessage = "Only recurring courses can be subscribed.",
                )
            return
        }

        /*
         * Sirf subscriptionPlans ka first plan use hoga.
         */
        val selectedPlan =
            course.subscriptionPlans.firstOrNull()

        // Only the first plan of the course is used, and its id must be non-blank because it is
        // sent as planId.
        if (selectedPlan == null) {
            _uiState.value =
                state.copy(
                    errorMessage = "The selected course does not have any subscription package.",
                )

            Log.e(
                "SubscriptionSelection",
                """
                No subscription plan found.

                courseId=${course.id}
                courseTitle=${course.title}
                """.trimIndent(),
            )

            return
        }

        if (selectedPlan.id.isBlank()) {
            _uiState.value =
                state.copy(
                    errorMessage = "The selected subscription package has an invalid ID.",
                )
            return
        }

        // validate has already proved these fields parse and are in range for this same snapshot,
        // so the fallbacks are not reached on this path.
        val registrationFee =
            state.registrationFee.toDoubleOrNull()
                ?: 0.0

        /*
         * UI par jo amount edit hua hai wahi final payable amount hoga.
         * Example: monthly 10000 me se 6000 kiya, to final 6000 hi jayega.
         * Selected plan ka original price yahan override nahi hoga.
         */
        val amount =
            state.amount.toDoubleOrNull()
                ?: 0.0

        // The duration is read from the form and clamped to at least 1, and later sets the number
        // of monthly payments.
        val durationInMonths =
            state.duration
                .toIntOrNull()
                ?.coerceAtLeast(1)
                ?: 1

        // The positional third argument is an empty string; email, address and every extra profile
        // field are blank for a new student, and dateOfBirth is null.
        val request =
            CreateStudentRequest(
                userId = userId,
                accountTypeId = accountTypeId,
                "",
                name = state.name.trim(),
                memberCode = state.studentId.trim(),
                contact = state.phoneNumber.trim(),
                countryCode = state.countryCode.trim(),
                email = "",
                branchIds = emptyList(),
                address = "",
                image = state.profileImageUrl,
                educationProfile =
                    CreateStudentEducationProfile(
                        gender = state.gender.trim(),
                        dateOfBirth = null,
                        admissionDate = state.registeredDate.trim(),
                        emergencyContactName = "",
                        emergencyContactPhone = "",
                        relationship = "",
                        bloodGroup = "",
                        guardianName = "",
                        guardianPhone = "",
                        guardianRelationship = "",
                        notes = "",
                    ),
            )

        // The request is built from the snapshot taken at the start, so edits made while the save
        // runs do not change what is sent.
        viewModelScope.launch {
            // Success and error fields are reset before the call, so the screen sees a fresh
            // attempt.
            _uiState.value =
                _uiState.value.copy(
                    isLoading = true,
                    errorMessage = null,
                    successMessage = null,
                    isSuccess = false,
                )

            // The subscription step runs only after the student is created, because it needs the
            // student id and the linked customer id from the response. A student created by an
            // earlier attempt is not created again.
            (createdStudent?.let { Result.success(it) } ?: studentsRepository.createStudent(request))
                .onSuccess { response ->
                    createdStudent = response
                    val student = response.studentData

                    // Without student data the record exists on the server but no subscription can
                    // be made; isSuccess stays false and the message says so.
                    if (student == null) {
                        _uiState.value =
                            _uiState.value.copy(
                                isLoading = false,
                                errorMessage =
                                    "Student was created but student information was not returned.",
                            )

                        return@onSuccess
                    }

                    // The customer ID is trimmed and sent alongside the student ID; a blank one
                    // stops the save with the student created but not enrolled.
                    val customerId = student.linkedCustomerId.orEmpty().trim()

                    if (customerId.isBlank()) {
                        _uiState.value =
                            _uiState.value.copy(
                                isLoading = false,
                                errorMessage =
                                    "Student created, but customer ID was not returned. Subscription was not created.",
                            )

                        return@onSuccess
                    }

                    // createSubscription finishes the save by clearing isLoading and setting
                    // either isSuccess or an error, so its Boolean result is not needed here.
                    createSubscription(
                        state = state,
                        course = course,
                        selectedPlan = selectedPlan,
                        customerId = customerId,
                        studentId = student.id,
                        registrationFee = registrationFee,
                        amount = amount,
                        durationInMonths = durationInMonths,
                    )
                }.onFailure { exception ->
                    _uiState.value =
                        _uiState.value.copy(
                            isLoading = false,
                            errorMessage = exception.message ?: "Unable to add student.",
                        )
                }
        }
    }

    /**
     * Builds an update that carries fields the form does not show, such as email, address, date of
     * birth, and emergency and guardian details, from the loaded student, so the request keeps
     * their existing values.
     */
    private fun updateStudent(
        state: AddStudentUiState,
        student: StudentDto,
        course: CourseDto?,
    ) {
        val studentId = student.id

        // A blank id cannot address the record, so the method stops before any request is sent.
        if (studentId.isBlank()) {
            _uiState.value =
                state.copy(
                    errorMessage = "Student ID is missing.",
                )
            return
        }

        // Two positional values are passed: an empty string after accountTypeId and, after email,
        // the loaded student's division; the student's branches are carried too.
        val request =
            CreateStudentRequest(
                userId = userId,
                accountTypeId = accountTypeId,
                "",
                name = state.name.trim(),
                memberCode = state.studentId.trim(),
                contact = state.phoneNumber.trim(),
                countryCode = state.countryCode.trim(),
                email = student.email.orEmpty(),
                student.division.orEmpty(),
                branchIds = student.branchIds.orEmpty(),
                address = student.address.orEmpty(),
                image = state.profileImageUrl,
                educationProfile =
                    CreateStudentEducationProfile(
                        gender = state.gender.trim(),
                        dateOfBirth = student.educationProfile?.dateOfBirth,
                        admissionDate = state.registeredDate.trim(),
                        emergencyContactName = student.educationProfile?.emergencyContactName.orEmpty(),
                        emergencyContactPhone = student.educationProfile?.emergencyContactPhone.orEmpty(),
                        relationship = student.educationProfile?.relationship.orEmpty(),
                        bloodGroup = student.educationProfile?.bloodGroup.orEmpty(),
                        guardianName = student.educationProfile?.guardianName.orEmpty(),
                        guardianPhone = student.educationProfile?.guardianPhone.orEmpty(),
                        guardianRelationship = student.educationProfile?.guardianRelationship.orEmpty(),
                        notes = student.educationProfile?.notes.orEmpty(),
                    ),
            )

        // isLoading is set on a copy of the snapshot passed in, not on the current value.
        viewModelScope.launch {
            _uiState.value =
                state.copy(
                    isLoading = true,
                    errorMessage = null,
                    successMessage = null,
                    isSuccess = false,
                )

            // When a course is chosen the subscription is created before the profile update; if it
            // fails, the update is never sent and the profile stays as it was. A course already
            // subscribed by an earlier attempt goes straight to the update.
            if (course != null && course.id != subscribedCourseId) {
                val selectedPlan = course.subscriptionPlans.firstOrNull()
                // This customer ID is not trimmed, and enrollment needs both a first plan and a
                // customer already linked to the student.
                val customerId = student.linkedCustomerId.orEmpty()

                if (selectedPlan != null && customerId.isNotBlank()) {
                    // completeOnSuccess is false, so createSubscription leaves isLoading true and
                    // isSuccess false and the profile update below reports the final outcome.
                    val subscriptionCreated =
                        createSubscription(
                            state = _uiState.value,
                            course = course,
                            selectedPlan = selectedPlan,
                            customerId = customerId,
                            studentId = student.id,
                            registrationFee =
                                _uiState.value.registrationFee.toDoubleOrNull()
                                    ?: 0.0,
                            amount =
                                _uiState.value.amount.toDoubleOrNull()
                                    ?: 0.0,
                            durationInMonths =
                                _uiState.value.duration
                                    .toIntOrNull()
                                    ?.coerceAtLeast(1)
                                    ?: 1,
                            completeOnSuccess = false,
                        )

                    // A false result means createSubscription has already cleared isLoading and
                    // set the error message.
                    if (!subscriptionCreated) return@launch
                    subscribedCourseId = course.id
                } else {
                    // With a course but no first plan or no linked customer, the save stops here
                    // without updating the student.
                    _uiState.value =
                        _uiState.value.copy(
                            isLoading = false,
                            errorMessage = "Course enrollment requires an existing customer ID.",
                        )
                    return@launch
                }
            }

            // The server message is used when it is non-blank; otherwise the fallback text depends
            // on whether a course was enrolled in this save.
            studentsRepository
                .updateStudent(
                    studentId = student.id,
                    request = request,
                ).onSuccess { response ->
                    _uiState.value =
                        _uiState.value.copy(
                            isLoading = false,
                            successMessage =
                                response.message
                                    ?.takeIf { it.isNotBlank() }
                                    ?: if (course != null) {
                                        "Student and course updated successfully."
                                    } else {
                                        "Student updated successfully."
                                    },
                            isSuccess = true,
                        )
                }.onFailure { exception ->
                    _uiState.value =
                        _uiState.value.copy(
                            isLoading = false,
                            errorMessage = exception.message ?: "Unable to update student.",
                        )
                }
        }
    }

    /**
     * Returns true only when the repository call succeeds; every failure path clears isLoading and
     * sets errorMessage before returning false. With completeOnSuccess true it also ends the save
     * with isSuccess, otherwise the caller does that.
     */
    private suspend fun createSubscription(
        state: AddStudentUiState,
        course: CourseDto,
        selectedPlan: SubscriptionPlanDto,
        customerId: String,
        studentId: String,
        registrationFee: Double,
        amount: Double,
        durationInMonths: Int,
        completeOnSuccess: Boolean = true,
    ): Boolean {
        return try {
            // parseDate accepts a plain ISO date or an offset date-time; blank or unparseable
            // input ends the attempt here.
            val startDate = parseDate(state.startDate)

            if (startDate == null) {
                _uiState.value =
                    _uiState.value.copy(
                        isLoading = false,
                        errorMessage = "Invalid start date.",
                    )

                return false
            }

            // The duration is clamped to at least 1, so the payment schedule below always has at
            // least one entry.
            val safeDurationInMonths = durationInMonths.coerceAtLeast(1)

            // plusMonths clamps to the last valid day, so a start on day 31 with duration 1 ends
            // on day 30 of a 30-day month.
            val endDate = startDate.plusMonths(safeDurationInMonths.toLong())

            // Both bounds are midnight in UTC written in ISO offset form, so the time part is
            // always 00:00:00 followed by Z.
            val startDateTime =
                startDate
                    .atStartOfDay()
                    .atOffset(ZoneOffset.UTC)
                    .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

            val endDateTime =
                endDate
                    .atStartOfDay()
                    .atOffset(ZoneOffset.UTC)
                    .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

            // The plan's own frequency is used when non-blank, otherwise the course billing type,
            // and "monthly" when both are blank or missing.
            val paymentFrequency =
                selectedPlan
                    .paymentFrequency
                    .trim()
                    .ifBlank {
                        course.billingConfig
                            ?.billingType
                            ?.trim()
                            ?.ifBlank { "monthly" }
                            ?: "monthly"
                    }

            // One payment per month, the first due on the start date and each later one a month
            // after; with duration 3, amount 6000 and fee 500 the amounts are 6500, 6000 and 6000.
            // The schedule is monthly whatever paymentFrequency says.
            val paymentsData =
                (1..safeDurationInMonths).map { monthNumber ->
                    val dueDate = startDate.plusMonths((monthNumber - 1).toLong())

                    // Every entry starts Pending with nothing paid, and its sequence number and
                    // "payment-N" key both come from monthNumber.
                    SubscriptionPaymentDataRequest(
                        /*
                         * monthNumber == 1 means pehli payment.
                         * Pehli payment = manual recurring amount + registration fee.
                         */
                        label = "Fee",
                        amount =
                            if (monthNumber == 1) {
                                amount + registrationFee
                            } else {
                                amount
                            },
                        dueDate = dueDate.format(DateTimeFormatter.ISO_LOCAL_DATE),
                        "Collect Fee",
                        "Fee",
                        monthNumber,
                        "payment-$monthNumber",
                        status = "Pending",
                        paidAmount = 0.0,
                        "Offline",
                        "Cash",
                        "",
                        null,
                    )
                }

            // WhatsApp notification is enabled only when a phone number is present, while the
            // first positional flag is always false.
            val notificationPreferences =
                NotificationPreferencesRequest(
                    false,
                    sendPhone = state.phoneNumber.isNotBlank(),
                    "",
                    countryCode = state.countryCode.trim(),
                    phone = state.phoneNumber.trim(),
                )

            Log.d(
                "SubscriptionSelection",
                """
                ========================================
                SUBSCRIPTION SELECTION
                ========================================

                COURSE
                courseId=${course.id}
                courseTitle=${course.title}

                BILLING
                feeModel=${course.billingConfig?.feeModel}
                billingType=${course.billingConfig?.billingType}
                registrationFee=${course.billingConfig?.registrationFee}
                amount=${course.billingConfig?.amount}

                PACKAGE
                planId=${selectedPlan.id}
                planTitle=${selectedPlan.title}
                planPrice=${selectedPlan.price}
                planDuration=${selectedPlan.duration?.value}
                planDurationUnit=${selectedPlan.duration?.unit}
                planPaymentFrequency=${selectedPlan.paymentFrequency}

                FINAL VALUES
                amount=$amount
                registrationFee=$registrationFee
                duration=$safeDurationInMonths
                paymentFrequency=$paymentFrequency

                ========================================
                """.trimIndent(),
            )

            // Besides the typed price, the plan supplies tax, discount, additional charges and
            // security deposit; a blank plan title falls back to the course title, and a missing
            // or non-positive plan duration becomes 1 "month".
            val request =
                CreateSubscriptionRequest(
                    userId = userId,
                    accountTypeId = accountTypeId,
                    studentId = studentId,
                    customerId = customerId,
                    courseId = course.id,
                    courseType = course.getCourseType(),

                    paymentFrequency = paymentFrequency,

                    paymentFrequencyDuration =
                        SubscriptionDurationRequest(
                            duration = safeDurationInMonths,
                        ),

                    /*
                     * Final selected package override.
                     */
                    selectedSubscriptionPlan =
                        SelectedSubscriptionPlanRequest(
                            planId = selectedPlan.id,
                            title = selectedPlan.title?.ifBlank { course.title } ?: course.title,
                            duration =
                                SubscriptionPlanDurationRequest(
                                    value = selectedPlan.duration?.value?.takeIf { it > 0 } ?: 1,

                                    unit =
                                        selectedPlan.duration
                                            ?.unit
                                            ?.trim()
                                            ?.ifBlank { "month" }
                                            ?: "month",
                                ),

                            billingType =
                                selectedPlan.billingType
                                    ?.trim()
                                    ?.ifBlank { paymentFrequency }
                                    ?: paymentFrequency,

                            price = amount,

                            taxEnabled = selectedPlan.taxEnabled,
                            taxPercentage = selectedPlan.taxPercentage,

                            paymentFrequency = paymentFrequency,

                            discount =
                                SubscriptionDiscountRequest(
                                    unit =
                                        selectedPlan.discount
                                            ?.unit
                                            ?.trim()
                                            ?.ifBlank { "percentage" }
                                            ?: "percentage",

                                    value = selectedPlan.discount?.value ?: 0.0,
                                ),

                            additionalCharges =
                                selectedPlan.additionalCharges.map { charge ->
                                    mapOf(
                                        "label" to charge.label.orEmpty(),
                                        "amount" to charge.amount,
                                        "type" to charge.type.orEmpty(),
                                    )
                                },

                            registrationFee = registrationFee,
                            securityDeposit = selectedPlan.securityDeposit,
                        ),

                    startDate = startDateTime,
                    endDate = endDateTime,
                    "Pending",
                    "Offline",
                    "Cash",
                    null,
                    paymentsData = paymentsData,
                    workingDays = emptyList(),
                    attendanceSessions = emptyList(),
                    notificationPreferences = notificationPreferences,
                    registrationFee = registrationFee,
                    securityDeposit = selectedPlan.securityDeposit,
                    notifications = emptyList(),
                )

            /*
             * Log final request before API call.
             */
            Log.d(
                "SubscriptionRequest",
                """
                ========================================
                FINAL SUBSCRIPTION REQUEST
                ========================================

                customerId=$customerId

                courseId=${request.courseId}

                planId=${request.selectedSubscriptionPlan.planId}

                planTitle=${request.selectedSubscriptionPlan.title}

                price=${request.selectedSubscriptionPlan.price}

                registrationFee=${request.registrationFee}

                paymentFrequency=${request.paymentFrequency}

                duration=${request.paymentFrequencyDuration.duration}

                startDate=${request.startDate}

                endDate=${request.endDate}

                ========================================
                """.trimIndent(),
            )

            // The return false inside the inline onFailure lambda returns from createSubscription
            // itself and skips the true below, while exceptions thrown while building the request
            // reach the catch instead.
            studentsRepository
                .createSubscription(request)
                .onSuccess { response ->
                    if (completeOnSuccess) {
                        _uiState.value =
                            _uiState.value.copy(
                                isLoading = false,
                                successMessage =
                                    response.message
                                        ?.takeIf { it.isNotBlank() }
                                        ?: "Student and subscription created successfully.",
                                isSuccess = true,
                            )
                    }
                }.onFailure { exception ->
                    _uiState.value =
                        _uiState.value.copy(
                            isLoading = false,
                            errorMessage =
                                "Subscription could not be created: " +
                                    (exception.message ?: "Unknown error."),
                        )

                    return false
                }

            true
        } catch (exception: Exception) {
            // The message says the student was added, which holds on both paths because the
            // student record exists before this method runs.
            Log.e(
                "AddStudentViewModel",
                "Exception while creating subscription",
                exception,
            )

            _uiState.value =
                _uiState.value.copy(
                    isLoading = false,
                    errorMessage =
                        "Student was added, but subscription could not be created: " +
                            (exception.message ?: "Unexpected error."),
                )

            false
        }
    }

    /**
     * Uses the course's own type, lowercased, when non-blank; otherwise "online" only for an
     * online delivery method and "offline" for anything else, including null.
     */
    private fun CourseDto.getCourseType(): String =
        type
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.isNotBlank() }
            ?: if (deliveryMethod?.trim()?.lowercase() == "online") {
                "online"
            } else {
                "offline"
            }

    /**
     * Tries a plain yyyy-MM-dd first, then a full offset date-time, keeping its local date part;
     * any other format, or blank input, gives null.
     */
    private fun parseDate(value: String): LocalDate? {
        val cleanValue = value.trim()

        if (cleanValue.isBlank()) return null

        return try {
            // Input is trimmed before parsing, so stray spaces from the date picker or prefill do
            // not cause a parse failure.
            LocalDate.parse(
                cleanValue,
                DateTimeFormatter.ISO_LOCAL_DATE,
            )
        } catch (_: DateTimeParseException) {
            // This second attempt handles values that still carry a time and offset, such as a
            // timestamp that was never cut at "T".
            try {
                OffsetDateTime
                    .parse(cleanValue)
                    .toLocalDate()
            } catch (_: Exception) {
                null
            }
        }
    }

    /*
     * Allows decimal amount typing safely.
     */
    private fun filterAmount(value: String): String {
        var hasDot = false
        val builder = StringBuilder()

        value.forEach { character ->
            when {
                character.isDigit() -> {
                    builder.append(character)
                }

                character == '.' && !hasDot -> {
                    hasDot = true
                    builder.append(character)
                }
            }
        }

        return builder.toString()
    }

    /**
     * Whole values print without decimals, so 2500.0 shows as "2500"; other values drop trailing
     * zeros and then a bare trailing dot from Double.toString.
     */
    private fun formatAmount(value: Double): String =
        if (value % 1.0 == 0.0) {
            value.toLong().toString()
        } else {
            value.toString().trimEnd('0').trimEnd('.')
        }

    /*
     * Ye UI me sirf readable amount period dikhayega.
     *
     * Example:
     * monthly -> month
     * annual -> year
     * yearly -> year
     */
    fun getBillingTypeDisplay(billingType: String): String =
        when (billingType.trim().lowercase()) {
            "daily" -> "day"
            "weekly" -> "week"
            "monthly" -> "month"
            "annual", "yearly" -> "year"
            else -> billingType.trim()
        }

    /**
     * Leaves isSuccess alone; consumeSuccess resets that flag separately, so a one-time success
     * event is handled apart from its message.
     */
    fun clearMessage() {
        _uiState.value =
            _uiState.value.copy(
                errorMessage = null,
                successMessage = null,
            )
    }

    fun consumeSuccess() {
        _uiState.value =
            _uiState.value.copy(
                isSuccess = false,
            )
    }

    /**
     * Returns the first failing rule's message, or null; the order decides which message the user
     * sees. Profile checks always run, and course, price, duration and plan checks run only when
     * requireSubscription is true.
     */
    private fun validate(
        state: AddStudentUiState,
        requireSubscription: Boolean = true,
    ): String? {
        // Constructor values are checked first because every create, update and subscription
        // request carries them.
        if (userId.isBlank()) {
            return "User information is missing."
        }

        if (accountTypeId.isBlank()) {
            return "Business account information is missing."
        }

        if (state.name.isBlank()) {
            return "Enter student name."
        }

        if (state.gender.isBlank()) {
            return "Select gender."
        }

        if (state.countryCode.isBlank()) {
            return "Select country code."
        }

        if (state.phoneNumber.isBlank()) {
            return "Enter phone number."
        }

        // onPhoneNumberChanged already removes non-digits and caps the number at 15, so this only
        // enforces a minimum of six digits.
        if (state.phoneNumber.length < 6) {
            return "Enter a valid phone number."
        }

        if (state.registeredDate.isBlank()) {
            return "Select registered date."
        }

        if (requireSubscription && state.startDate.isBlank()) {
            return "Select start date."
        }

        // In edit mode with no course chosen, validation ends here, so an empty amount or duration
        // does not block a plain profile update.
        if (!requireSubscription) return null

        val course =
            state.selectedCourse
                ?: return "Select course."

        if (course.billingConfig?.feeModel?.trim()?.lowercase() != "recurring") {
            return "Only recurring courses can be selected."
        }

        val registrationFee =
            state.registrationFee.toDoubleOrNull()
                ?: return "Enter a valid registration fee."

        if (registrationFee < 0.0) {
            return "Enter a valid registration fee."
        }

        val amount =
            state.amount.toDoubleOrNull()
                ?: return "Enter a valid course amount."

        // The registration fee may be zero but the amount must be positive, so fee "0" with amount
        // "6000" passes while amount "0" fails.
        if (amount <= 0.0) {
            return "Enter a valid course amount."
        }

        // These checks guard duration values set without onDurationChanged; through that handler
        // the field is always at least 1.
        val duration =
            state.duration.toIntOrNull()
                ?: return "Duration must be at least 1."

        if (duration < 1) {
            return "Duration must be at least 1."
        }

        // The plan checks match those saveStudent repeats, so a course with no usable first plan
        // is rejected before any request goes out.
        if (course.subscriptionPlans.isEmpty()) {
            return "The selected course does not have any subscription package."
        }

        if (course.subscriptionPlans.first().id.isBlank()) {
            return "The selected course has an invalid subscription package."
        }

        return null
    }
}
