/*
 * Hosts the SDK's screens and drives its start-up sequence. On creation it applies the configured
 * user token to Api and marks the view model ready, or, when no token is set, posts a failed
 * event. ConnectObserver answers that event by requesting a client id for the plugin key, and
 * ClientIdObserver turns each posted client id into a register token request. Finishing the
 * activity reports onClose to the host listener, and back presses return to the list screen rather
 * than leaving.
 */
package com.belsaro

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.belsaro.api.Api
import com.belsaro.api.FirebaseApi
import com.belsaro.api.request.ClientActionRequest
import com.belsaro.helpers.Event
import com.belsaro.viewmodels.LinkViewModel
import com.belsaro.viewmodels.LinkViewModel.AccountsMapCallback
import com.belsaro.viewmodels.LinkViewModel.ClientIdCallback
import com.belsaro.viewmodels.LinkViewModel.ReadyCallback
import com.belsaro.viewmodels.LinkViewModel.RetryCallback
import com.belsaro.viewmodels.LinkViewModel.RetryErrorCallback

class BelsaroMainActivity : AppCompatActivity() {

    //region Declarations
    lateinit var viewModel: LinkViewModel
    //endregion

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.belsaro_main_activity)
        viewModel = ViewModelProviders.of(this).get(LinkViewModel::class.java)
        val userToken = Belsaro.instance.config.userToken
        // With no token, the failed event is set before its observer is attached. LiveData still
        // hands the latest value to ConnectObserver once the activity is active.
        if (userToken == null) {
            viewModel.failed.value = Event(true)
        } else try {
            Api.instance.updateTokenWithUserToken(userToken)
            viewModel.ready.value = true
        } catch (e: Exception) {
            Api.instance.showTokenExpireError.value = Event(true)
            Belsaro.instance.config.onBelsaroResultListener.onError(
                BelsaroErrorType.EXPIRED_TOKEN
            )
        }

        //Avoid landscape mode
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        //Listeners
        viewModel.completed.observe(this, BooleanObserver)
        viewModel.failed.observe(this, ConnectObserver(this))
        viewModel.clientId.observe(this, ClientIdObserver(this))
        //Endpoint for permissions name
        FirebaseApi.instance.getPermissionsMapping(AccountsMapCallback(viewModel))
    }

    override fun onBackPressed() {
        // The !! throws if the layout has no fragment with this id.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.myNavHostFragment)!!
        val navController: NavController? = findNavController(navHostFragment.id)

        //Go back to the list screen instead of leaving the activity
        navController?.popBackStack(R.id.listFragment, false)
    }

    override fun finish() {
        // Runs on each call to finish, so the host receives onClose before the activity closes.
        Belsaro.instance.config.onBelsaroResultListener.onClose()
        super.finish()
    }

    /**
     * Lets other code skip the list-screen redirect above and get the default back handling.
     */
    fun callSuperOnBackPressed() = super.onBackPressed()
    //endregion

    companion object {
        //region Observers
        private object BooleanObserver : Observer<Event<Boolean>> {
            override fun onChanged(it: Event<Boolean>?) {
                // Only consumes the completed event and does nothing else with it.
                it?.getContentIfNotHandled() ?: return

            }
        }

        private class ClientIdObserver(private val activity: BelsaroMainActivity) :
            Observer<String> {
            /**
             * Each new client id triggers a register request, and ReadyCallback and RetryCallback
             * receive the outcome through the view model.
             */
            override fun onChanged(clientId: String?) {
                val viewModel = activity.viewModel
                // Throws if the client id is posted as null, because of clientId!!.
                Api.instance.getToken(ClientActionRequest(
                    "register",
                    ClientActionRequest.ClientPayload(clientId!!)
                ), ReadyCallback(viewModel), RetryCallback(viewModel))
            }
        }

        private class ConnectObserver(private val activity: BelsaroMainActivity) :
            Observer<Event<Boolean>> {
            override fun onChanged(it: Event<Boolean>?) {
                // Returns when the event is null or getContentIfNotHandled gives null, so a
                // handled event does not request another client id.
                it?.getContentIfNotHandled() ?: return

                Api.instance.getClientId(Belsaro.instance.config.pluginKey, ClientIdCallback(
                    activity.viewModel
                ),
                    RetryErrorCallback(activity.viewModel))
            }
        }
        //endregion
    }
}
