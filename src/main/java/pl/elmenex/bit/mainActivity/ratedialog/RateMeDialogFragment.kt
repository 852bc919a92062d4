/*
 * Shows the rating prompt and hands each button press to a presenter obtained through Koin. It
 * also carries out the presenter's two requests: closing the dialog and opening the store page.
 * The presenter must be attached before any button is pressed.
 */
package pl.elmenex.bit.mainActivity.ratedialog

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import org.koin.androidx.viewmodel.ext.android.getViewModel
import pl.elmenex.bit.R
import pl.elmenex.bit.dialog.BaseDialogFragment

class RateMeDialogFragment : BaseDialogFragment(), RateMeView {

    /**
     * Lazy, so the view model is fetched on first use, which is inside onViewCreated.
     */
    private val presenter: RateMePresenter by lazy { getViewModel<RateMePresenter>() }

    override fun getLayoutId(): Int {
        return R.layout.rate_me_dialog_layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs before the listeners are set, so the presenter already holds this view when
        // any button is tapped.
        presenter.attachView(requireActivity(), this)

        view.findViewById<Button>(R.id.rate_button).setOnClickListener {
            presenter.onRateNow()
        }

        view.findViewById<Button>(R.id.later_button).setOnClickListener {
            presenter.onRateLater()
        }

        view.findViewById<Button>(R.id.forget_button).setOnClickListener {
            presenter.onNeverRate()
        }
    }


    override fun dismissDialog() {
        dismiss()
    }

    override fun openStore() {
        // The market scheme opens the installed store app directly.
        val uri = Uri.parse("market://details?id=" + requireContext().packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // The store opens as a separate document and task and is not kept in this app's back
        // stack.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + requireContext().packageName)))
        }
    }

}
