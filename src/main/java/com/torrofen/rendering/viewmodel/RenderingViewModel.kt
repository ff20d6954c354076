/*
 * Exposes the preview pages as read-only LiveData and keeps the mutable holder private to this
 * view model.
 */
package com.torrofen.rendering.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.torrofen.printservice.IPage

/** The pages the preview shows. */
class RenderingViewModel : ViewModel() {
    private val pages = MutableLiveData<List<IPage>>()

    fun getPages(): LiveData<List<IPage>> = pages
}
