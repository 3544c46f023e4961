package base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import dataprivacy.DataPrivacy
import viewmodel.DataPrivacyConsentViewModel
import viewmodel.FormState

/**
 * A page of the consent form: inflates its layout with its binding, reaches the shared view model,
 * and takes the back press for itself when setBackPressHandled(true). A cancelled form closes the
 * activity with no result.
 */
abstract class BaseConsentFragment : Fragment() {

    private lateinit var viewDataBinding: ViewDataBinding

    private val backPressCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressCallback)
        getConsentViewModel().observeFormState(this) { state ->
            if (state == FormState.CANCELLED) requireActivity().finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewDataBinding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false)
        return viewDataBinding.root
    }

    fun getViewDataBinding(): ViewDataBinding = viewDataBinding

    fun getConsentViewModel(): DataPrivacyConsentViewModel = DataPrivacy.obtainViewModel(requireActivity())

    fun setBackPressHandled(handled: Boolean) {
        backPressCallback.isEnabled = handled
    }

    /** Called for a back press while setBackPressHandled(true). */
    open fun onBackPressed() {
    }

    abstract fun getLayoutId(): Int
}
