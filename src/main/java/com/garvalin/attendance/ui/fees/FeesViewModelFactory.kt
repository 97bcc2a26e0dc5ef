/*
 * Creates FeesViewModel with the repository and account id given to this factory, because
 * ViewModelProvider cannot pass constructor arguments by itself.
 */
package com.garvalin.attendance.ui.fees

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garvalin.attendance.data.repository.FeesRepository

class FeesViewModelFactory(
    private val repository: FeesRepository,
    private val accountTypeId: String
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (!modelClass.isAssignableFrom(FeesViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }

        return FeesViewModel(
            repository = repository,
            accountTypeId = accountTypeId
        ) as T
    }
}
