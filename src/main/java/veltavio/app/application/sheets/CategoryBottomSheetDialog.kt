/*
 * Shows a bottom sheet of product categories; tapping one opens SearchDetail for that category and
 * closes the sheet. Every handler sends an empty "term" extra and a "category" extra, so the
 * search screen gets a category with blank search text. All categories except Accessories take
 * their label from a string resource, so the value sent follows the app's localized text, while
 * Accessories is always sent as the fixed word. The sheet reads no arguments and keeps no state
 * apart from the inflated root view.
 */
package veltavio.app.application.sheets

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import veltavio.app.application.R
import veltavio.app.application.detail.SearchDetail

class CategoryBottomSheetDialog : BottomSheetDialogFragment() {
    /**
     * Root view of the sheet, filled in onCreateView and returned from it.
     */
    private lateinit var v: View
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The layout must contain all twelve ids looked up below; because each result is assigned
        // to a non-null TextView, a missing id fails here with a NullPointerException rather than
        // later on a click.
        v = inflater.inflate(R.layout.category_more_layout, container, false)

        val accessories: TextView = v.findViewById(R.id.accessories)
        val fashion: TextView = v.findViewById(R.id.fashion)
        val homegarden: TextView = v.findViewById(R.id.homegarden)
        val sports: TextView = v.findViewById(R.id.sports)
        val health: TextView = v.findViewById(R.id.health)
        val medicalhealth: TextView = v.findViewById(R.id.medicalhealth)
        val children: TextView = v.findViewById(R.id.children)
        val pets: TextView = v.findViewById(R.id.pets)
        val electronics: TextView = v.findViewById(R.id.electronics)
        val HomeImprovement: TextView = v.findViewById(R.id.home_improvement)
        val MobilePhones: TextView = v.findViewById(R.id.mobile_phones)
        val other: TextView = v.findViewById(R.id.other)

        accessories.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // create an intent
                val intent = Intent(accessories.context, SearchDetail::class.java)

                // An empty "term" hands SearchDetail a blank search text, so only the category
                // extra narrows the results.
                intent.putExtra("term", "")
                // A literal rather than a string resource, so this value stays the same in every
                // app language, unlike the other categories.
                intent.putExtra("category", "Accessories")

                // Fragment.startActivity goes through the host activity, so it is called before
                // dismiss() removes the fragment.
                startActivity(intent)
                dismiss()
            }

        })

        fashion.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {


                // create an intent
                val intent = Intent(fashion.context, SearchDetail::class.java)

                intent.putExtra("term", "")
                // getString resolves the label in the current locale at click time, when the
                // fragment is still attached.
                intent.putExtra("category", getString(R.string.fashion_and_beauty))

                startActivity(intent)
                dismiss()
            }

        })

        homegarden.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {

                // create an intent
                val intent = Intent(homegarden.context, SearchDetail::class.java)

                intent.putExtra("term", "")
                intent.putExtra("category", getString(R.string.home_and_garden))

                startActivity(intent)
                dismiss()

            }

        })
        sports.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {

                // create an intent
                val intent = Intent(sports.context, SearchDetail::class.java)

                intent.putExtra("term", "")
                intent.putExtra("category", getString(R.string.sporting_goods))

                startActivity(intent)
                dismiss()

            }

        })
        health.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {

                // create an intent
                val intent = Intent(health.context, SearchDetail::class.java)

                intent.putExtra("term", "")
                intent.putExtra("category", getString(R.string.health_and_wellness))

                startActivity(intent)
                dismiss()

            }

        })
        medicalhealth.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {

                // create an intent
                val intent = Intent(fashion.context, SearchDetail::class.java)

                intent.putExtra("term", "")
                intent.putExtra("category", getString(R.string.medical_health))

                startActivity(intent)
                dismiss()

            }

        })
        children.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {


                // create an intent
                val intent = Intent(fashion.context, SearchDetail::class.java)

                intent.putExtra("term", "")
                intent.putExtra("category", getString(R.string.children_and_infants))

                startActivity(intent)
                dismiss()

            }

        })
        pets.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {

                // create an intent
                val intent = Intent(fashion.context, SearchDetail::class.java)

                intent.putExtra("term", "")
                intent.putExtra("category", getString(R.string.pets_and_pet_supplies))

                startActivity(intent)
                dismiss()

            }

        })
        electronics.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {


                // create an intent
                val intent = Intent(fashion.context, SearchDetail::class.java)

                intent.putExtra("term", "")
                intent.putExtra("category", getString(R.string.electronics2))

                startActivity(intent)
                dismiss()

            }

        })
        // Sends the home_improvement string resource as the category, with the same empty term.
        HomeImprovement.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {

                // create an intent
                val intent = Intent(fashion.context, SearchDetail::class.java)

                intent.putExtra("term", "")
                intent.putExtra("category", getString(R.string.home_improvement))

                startActivity(intent)
                dismiss()

            }

        })
        // Sends the mobile_phones string resource as the category, with the same empty term.
        MobilePhones.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // create an intent
                val intent = Intent(fashion.context, SearchDetail::class.java)

                intent.putExtra("term", "")
                intent.putExtra("category", getString(R.string.mobile_phones))

                startActivity(intent)
                dismiss()

            }

        })
        // Catch-all entry; it sends the "other" string resource as the category, so SearchDetail
        // must treat that label like any other category name.
        other.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // create an intent
                val intent = Intent(other.context, SearchDetail::class.java)

                intent.putExtra("term", "")
                intent.putExtra("category", getString(R.string.other))

                startActivity(intent)
                dismiss()
            }

        })



        // The dialog wraps this view as the sheet's content, so every listener set above is active
        // once the sheet is shown.
        return v
    }



}
