/*
 * Declares the suspend HTTP calls to the backend, which Retrofit turns into a client: login,
 * biometric device setups and queue-sync, student listing and editing, image upload, attendance
 * summaries and monitoring with check-in and check-out, and fee, payment and subscription
 * operations. Paths are relative to the base URL given to the Retrofit builder, except the upload
 * call, which takes a full URL. Calls that return a model type throw on a non-successful status,
 * while the upload returns the raw Response. Empty-string query defaults are still sent, as key=
 * with no value.
 */
package com.garvalin.attendance.data.remote

import com.garvalin.attendance.data.model.AddPaymentScheduleRequest
import com.garvalin.attendance.data.model.AddPaymentScheduleResponse
import com.garvalin.attendance.data.model.AttendanceActionResponse
import com.garvalin.attendance.data.model.AttendanceMonitorResponse
import com.garvalin.attendance.data.model.CancelCoursePaymentScheduleRequest
import com.garvalin.attendance.data.model.CancelCoursePaymentScheduleResponse
import com.garvalin.attendance.data.model.CheckInAttendanceRequest
import com.garvalin.attendance.data.model.CheckOutAttendanceRequest
import com.garvalin.attendance.data.model.CoursesResponse
import com.garvalin.attendance.data.model.CreateStudentRequest
import com.garvalin.attendance.data.model.CreateStudentResponse
import com.garvalin.attendance.data.model.CreateSubscriptionPaymentSessionRequest
import com.garvalin.attendance.data.model.CreateSubscriptionPaymentSessionResponse
import com.garvalin.attendance.data.model.CreateSubscriptionRequest
import com.garvalin.attendance.data.model.CreateSubscriptionResponse
import com.garvalin.attendance.data.model.DeviceSetupsResponse
import com.garvalin.attendance.data.model.LoginRequest
import com.garvalin.attendance.data.model.LoginResponse
import com.garvalin.attendance.data.model.PresignedImageRequest
import com.garvalin.attendance.data.model.PresignedImageResponse
import com.garvalin.attendance.data.model.QueueStudentSyncRequest
import com.garvalin.attendance.data.model.QueueStudentSyncResponse
import com.garvalin.attendance.data.model.RecordSubscriptionPaymentRequest
import com.garvalin.attendance.data.model.RecordSubscriptionPaymentResponse
import com.garvalin.attendance.data.model.SendCoursePaymentReminderRequest
import com.garvalin.attendance.data.model.SendCoursePaymentReminderResponse
import com.garvalin.attendance.data.model.StudentAttendanceSummaryResponse
import com.garvalin.attendance.data.model.StudentFeesResponse
import com.garvalin.attendance.data.model.StudentFilterOptionsResponse
import com.garvalin.attendance.data.model.StudentPaymentsResponse
import com.garvalin.attendance.data.model.StudentSubscriptionDetailsResponse
import com.garvalin.attendance.data.model.StudentsResponse
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit interface for the backend API.
 */
interface ApiService {

    // ─── Auth ──────────────────────────────────────────────────────────────

    @POST("login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    // ─── Biometric Integration ─────────────────────────────────────────────

    @GET("integration/biometric-attendance/setups/{accountTypeId}")
    suspend fun getBiometricDeviceSetups(
        @Path("accountTypeId") accountTypeId: String
    ): DeviceSetupsResponse

    // ─── Queue Student to Devices ──────────────────────────────────────────

    @POST("integration/biometric-attendance/device-management/queue-sync")
    suspend fun queueStudentDeviceSync(
        @Body request: QueueStudentSyncRequest
    ): QueueStudentSyncResponse

    // ─── Student Management ────────────────────────────────────────────────

    @GET("business_website/class_room/provider/get_students")
    suspend fun getStudents(
        @Query("accountTypeId") accountTypeId: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50,
        @Query("search") search: String = "",
        @Query("sortBy") sortBy: String = "admissionDate",
        @Query("sortOrder") sortOrder: String = "desc",
        @Query("status") status: String = "all",
        @Query("courseStatus") courseStatus: String = "all",
        @Query("biometricSyncStatus") biometricSyncStatus: String = "all",
        @Query("courseId") courseId: String = "",
        @Query("branchId") branchId: String = "",
        @Query("division") division: String = "",
        @Query("gender") gender: String = "",
        @Query("admissionDateFrom") admissionDateFrom: String = "",
        @Query("admissionDateTo") admissionDateTo: String = "",
        @Query("feeStatus") feeStatus: String = "",
        @Query("attendanceStatus") attendanceStatus: String = ""
    ): StudentsResponse

    /**
     * Filter choices for the student list; the optional courseId defaults to an empty string,
     * which is still sent, so a caller may pass a course to narrow the options or leave it blank.
     */
    @GET("business_website/class_room/provider/get_student_filter_options")
    suspend fun getStudentFilterOptions(
        @Query("accountTypeId") accountTypeId: String,
        @Query("courseId") courseId: String = ""
    ): StudentFilterOptionsResponse

    /**
     * The default page size of 200 is the largest in this interface, and unlike most calls here it
     * takes no accountTypeId query.
     */
    @GET("business_website/class_room/provider/get_courses")
    suspend fun getCourses(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 200,
        @Query("search") search: String = "",
        @Query("status") status: String = "all"
    ): CoursesResponse

    /**
     * Creates a student from a CreateStudentRequest; updateStudent sends the same request type, so
     * a change to that model affects both calls.
     */
    @POST("business_website/class_room/provider/create_student")
    suspend fun createStudent(
        @Body request: CreateStudentRequest
    ): CreateStudentResponse

    /**
     * Updates an existing student, identified by studentId in the path, with a POST rather than a
     * PUT; it shares request and response types with createStudent.
     */
    @POST("business_website/class_room/provider/update_student/{studentId}")
    suspend fun updateStudent(
        @Path("studentId") studentId: String,
        @Body request: CreateStudentRequest
    ): CreateStudentResponse

    /**
     * Asks the backend for a presigned S3 upload URL described by PresignedImageRequest.
     */
    @POST("upload/aws/s3/presigned_url")
    suspend fun createPresignedImageUrl(
        @Body request: PresignedImageRequest
    ): PresignedImageResponse

    @PUT
    suspend fun uploadImageToPresignedUrl(
        @Url signedUrl: String,
        @Body body: RequestBody
    ): Response<Unit>

    /**
     * Attendance records for one student in one month, with both customerId and studentId
     * required; the default limit of 31 equals the most days any month has.
     */
    @GET("business_website/class_room/provider/get_student_attendance_summary")
    suspend fun getStudentAttendanceSummary(
        @Query("accountTypeId") accountTypeId: String,
        @Query("customerId") customerId: String,
        @Query("studentId") studentId: String,
        @Query("month") month: String,
        @Query("status") status: String = "all",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 31
    ): StudentAttendanceSummaryResponse

    // ─── Attendance Monitor ────────────────────────────────────────────────

    @GET("business_website/class_room/provider/get_course_attendance_monitor")
    suspend fun getAttendanceMonitor(
        @Query("accountTypeId") accountTypeId: String,
        @Query("date") date: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50,
        @Query("search") search: String = "",
        @Query("view") view: String = "all",
        @Query("branchId") branchId: String = ""
    ): AttendanceMonitorResponse

    /**
     * Check-in and check-out send different request types but both return
     * AttendanceActionResponse, so their results are read the same way.
     */
    @POST("business_website/class_room/provider/check_in_course_attendance")
    suspend fun checkInAttendance(
        @Body request: CheckInAttendanceRequest
    ): AttendanceActionResponse

    /**
     * Check-out counterpart to checkInAttendance, posting to a separate endpoint.
     */
    @POST("business_website/class_room/provider/check_out_course_attendance")
    suspend fun checkOutAttendance(
        @Body request: CheckOutAttendanceRequest
    ): AttendanceActionResponse

    /**
     * Payment history for one customer, read from a customer-level endpoint outside the
     * class_room/provider path; the default page size is 10.
     */
    @GET("customer/get_all_crm_order_payments")
    suspend fun getStudentPayments(
        @Query("accountTypeId") accountTypeId: String,
        @Query("customerId") customerId: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10,
        @Query("search") search: String = ""
    ): StudentPaymentsResponse

    /**
     * Fee report for all students in one month, paged at 50 by default; status and search narrow
     * the list and default to all and an empty string.
     */
    @GET("business_website/class_room/provider/get_student_monthly_payment_report")
    suspend fun getStudentMonthlyFees(
        @Query("accountTypeId") accountTypeId: String,
        @Query("month") month: String,
        @Query("status") status: String = "all",
        @Query("search") search: String = "",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50
    ): StudentFeesResponse

    @POST("business_website/class_room/provider/send_course_manual_payment_reminder")
    suspend fun sendCoursePaymentReminder(
        @Body request: SendCoursePaymentReminderRequest
    ): SendCoursePaymentReminderResponse

    /**
     * Reads one subscription by subscriptionId within the account, with no paging parameters.
     */
    @GET("business_website/class_room/provider/get_subscription_details")
    suspend fun getSubscriptionDetails(
        @Query("accountTypeId") accountTypeId: String,
        @Query("subscriptionId") subscriptionId: String
    ): StudentSubscriptionDetailsResponse

    /**
     * Records a payment against a subscription, as distinct from createSubscriptionPaymentSession,
     * which opens a payment session.
     */
    @POST("business_website/class_room/provider/record_subscription_payment")
    suspend fun recordSubscriptionPayment(
        @Body request: RecordSubscriptionPaymentRequest
    ): RecordSubscriptionPaymentResponse

    /**
     * Adds a payment schedule; cancelCoursePaymentSchedule is the matching call that cancels one.
     */
    @POST("business_website/class_room/provider/add_payment_schedule")
    suspend fun addPaymentSchedule(
        @Body request: AddPaymentScheduleRequest
    ): AddPaymentScheduleResponse

    @POST("business_website/class_room/provider/cancel_course_payment_schedule")
    suspend fun cancelCoursePaymentSchedule(
        @Body request: CancelCoursePaymentScheduleRequest
    ): CancelCoursePaymentScheduleResponse

    @POST("business_website/class_room/provider/create_subscription")
    suspend fun createSubscription(
        @Body request: CreateSubscriptionRequest
    ): CreateSubscriptionResponse

    /**
     * Opens a payment session for a subscription; like every call here except the image upload, a
     * non-successful status throws instead of returning.
     */
    @POST("business_website/class_room/provider/create_subscription_payment_session")
    suspend fun createSubscriptionPaymentSession(
        @Body request: CreateSubscriptionPaymentSessionRequest
    ): CreateSubscriptionPaymentSessionResponse
}
