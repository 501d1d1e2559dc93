/*
 * Exposes a fixed placeholder string read-only as text; only this class can change _text.
 */
package veltavio.app.application.ui.sell

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SellViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is sell Fragment"
    }
    val text: LiveData<String> = _text
}
