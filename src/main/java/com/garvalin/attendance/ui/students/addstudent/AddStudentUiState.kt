/*
 * Holds the add-student form as one immutable snapshot: raw text inputs, the loaded course list
 * with its selection and loading flag, and flags for image upload, saving, errors and success.
 */
package com.garvalin.attendance.ui.students.addstudent

import com.garvalin.attendance.data.model.CourseDto

/**
 * Defaults give an empty form with country code "+91" and duration "1"; fee, amount and duration
 * stay strings, so no numeric check happens here.
 */
data class AddStudentUiState(
    val name: String = "",
    val studentId: String = "",
    val gender: String = "",
    val countryCode: String = "+91",
    val phoneNumber: String = "",
    val registeredDate: String = "",
    
    // Course Data
    val courses: List<CourseDto> = emptyList(),
    val selectedCourse: CourseDto? = null,
    val isCoursesLoading: Boolean = false,
    
    val startDate: String = "",
    val registrationFee: String = "",
    val amount: String = "",
    val billingType: String = "",
    val duration: String = "1",
    
    val profileImageUrl: String = "",
    
    val isImageUploading: Boolean = false,
    val isProfileImageSelected: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val isSuccess: Boolean = false
)
