/*
 * Shows a searchable, single-column list of countries taken from a CountryViewModel scoped to the
 * host activity, and returns the chosen one through that shared view model. onActivityCreated must
 * run first: it fetches the view model, builds and fills the adapter, and only then attaches the
 * search watcher, the back handler and the RecyclerView. SearchTextWatcher rebuilds the adapter's
 * filteredCountries on each text change. NavigateOnErrorObserver opens the error screen when the
 * view model posts a true resultEvent.
 */
package com.belsaro.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.navigation.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.adapters.CountryListAdapter
import com.belsaro.helpers.Event
import com.belsaro.helpers.setupClearButton
import com.belsaro.helpers.toolbarTransition
import com.belsaro.viewmodels.CountryViewModel

class CountryListFragment: Fragment() {

    private lateinit var viewModel: CountryViewModel
    /**
     * Null until onActivityCreated; each run there replaces it with a new adapter filled from
     * viewModel.sortedCountries.
     */
    private var adapter: CountryListAdapter? = null

    // After a recreation from saved state, the first text change is discarded and clears the
    // search field.
    private var skipNextTextChange: Boolean = true

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_country_list, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Raises the view 2 pixels on the Z axis so it draws above sibling views with lower
        // elevation.
        ViewCompat.setTranslationZ(view, 2f)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view?.hideKeyboard()

        // Because it is scoped to the activity, other fragments of that activity get this same
        // instance, which is how selectedCountry reaches them; activity!! throws if the fragment
        // is detached.
        viewModel = ViewModelProviders.of(activity!!).get(CountryViewModel::class.java)

        findNavController()
        // Bound to the view lifecycle, so the observer stops receiving events once this view is
        // destroyed.
        viewModel.resultEvent.observe(viewLifecycleOwner, NavigateOnErrorObserver(this))

        // Set only when the view is recreated from saved state, so its restored field text is
        // swallowed and the field cleared. A freshly opened picker keeps the first keystroke.
        skipNextTextChange = savedInstanceState != null
        adapter = CountryListAdapter() { country -> onCountrySelected(country) }
        // Clearing first keeps a repeated call from duplicating every country.
        adapter?.let{ listAdapter ->
            listAdapter.countries.clear()
            listAdapter.countries.addAll(viewModel.sortedCountries)
        }

        adapter?.notifyDataSetChanged()

        requireView().findViewById<AppCompatEditText>(R.id.searchEditText)
            .addTextChangedListener(SearchTextWatcher(this))
        requireView().findViewById<AppCompatEditText>(R.id.searchEditText)
            .setupClearButton(toolbarTransition.invoke(requireView().findViewById<ConstraintLayout>(R.id.countryListView)))

       // Same exit path as picking a country, but selectedCountry is left unchanged.
       requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener {
           (activity as BelsaroMainActivity).callSuperOnBackPressed()
       }

        requireView().findViewById<RecyclerView>(R.id.list).run {
            // A span count of 1 with vertical orientation lays the items out as one column.
            layoutManager = GridLayoutManager(context, 1, RecyclerView.VERTICAL, false)
            // The qualifier is needed because inside run, a bare adapter means the RecyclerView's
            // own property.
            adapter = this@CountryListFragment.adapter
        }

        adapter?.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including a return from the error screen.
        view?.hideKeyboard()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        private fun View.hideKeyboard() {
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(this.windowToken, 0)
        }

    }

    /**
     * Stores the choice in the shared view model before leaving, so the previous screen can read
     * it from selectedCountry.
     */
    private fun onCountrySelected(country: CountryListAdapter.CountryItem) {
        viewModel.selectedCountry.value = country
        (activity as BelsaroMainActivity).callSuperOnBackPressed()
    }

    private class SearchTextWatcher(private val fragment: CountryListFragment): TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
            // The change that consumes the flag skips filtering, so the adapter keeps whatever
            // filter state it already had.
            if (fragment.skipNextTextChange) {
                fragment.requireView().findViewById<AppCompatEditText>(R.id.searchEditText).editableText.clear()
                fragment.skipNextTextChange = false
                return
            }

                fragment.adapter?.apply {
                    val query = charSequence.toString()
                    // Whitespace-only text counts as blank, so "   " also sets filterQuery to null
                    // and empties filteredCountries.
                    if (query.isBlank()) {
                        filterQuery = null
                        filteredCountries.clear()
                    } else {
                        // For the query "us", "Australia" matches by name, and any code containing
                        // "us" in any case matches as well.
                        filterQuery = query

                        // Cleared before refilling so matches from the previous query do not pile
                        // up.
                        filteredCountries.clear()
                        // A country matches if any space-separated word of the query appears in
                        // its name, ignoring case, or the whole query appears in its code. For
                        // "new ze", "New Zealand" matches on either word. Extra spaces make no
                        // empty word, which every name would contain.
                        filteredCountries.addAll(countries.filter { country -> (query.split(" ").filter { it.isNotEmpty() }.any { component -> country.countryName.contains(component, true) } ||
                                country.countryCode.toLowerCase().contains(query, true)) })
                    }
                }
            // Also runs after a blank query, so the list redraws when the filter is reset.
            fragment.adapter?.notifyDataSetChanged()
        }
        override fun afterTextChanged(editable: Editable?) {}
    }

    private class NavigateOnErrorObserver(private val fragment: CountryListFragment): Observer<Event<Boolean>> {
        override fun onChanged(event: Event<Boolean>?) {
            // A null from getContentIfNotHandled skips the event, and a false one does nothing.
            event?.getContentIfNotHandled()?.also { navigateToError ->
                if (navigateToError) {
                    val navController = fragment.findNavController()
                    // Navigates only while the list is the current destination, since the action
                    // is defined there and navigating with an action the current destination lacks
                    // throws.
                    if (navController.currentDestination?.id == R.id.listFragment) {
                        // If the view is already gone, no navigation happens.
                        fragment.view?.findNavController()?.navigate(R.id.action_listFragment_to_errorFragment)
                    }
                }
            }
        }
    }
}
