/*
 * Shows city search results, each with a checkbox, and keeps a shared list of chosen cities.
 * Tapping a row or its checkbox toggles the city in that list and hands the whole list to the
 * callback. Checkbox state is read from the list at bind time, so the list, not the views, holds
 * the selection.
 */
package ru.dralelor.vkt4.rv_adapters

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.dralelor.vkt4.R
import ru.dralelor.vkt4.data_classes.VkCity
import ru.dralelor.vkt4.utils.inflate

class CreationVkCitiesSearchAdapter(var cities: ArrayList<VkCity>, var chosenCities: ArrayList<VkCity>, private val callbackInterface: CallbackInterface) : RecyclerView.Adapter<CreationVkCitiesSearchAdapter.VkCityHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VkCityHolder {
        return VkCityHolder(parent.inflate(R.layout.creation_vk_cities_search_item, false))
    }

    override fun getItemCount(): Int = cities.size

    override fun onBindViewHolder(holder: VkCityHolder, position: Int) {
        val cityItem: VkCity = cities.get(position)
        holder.bindCityData(cityItem, chosenCities)
        // Listeners are set on every bind, so a recycled row acts on the city now at its position.
        // contains and remove rely on VkCity equality, so tapping an already chosen city removes
        // it.
        holder.itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                if(chosenCities.contains(cityItem)){
                    chosenCities.remove(cityItem)
                } else {
                    chosenCities.add(cityItem)
                }
                // The callback receives the same list object the adapter keeps, not a copy.
                callbackInterface.passDataCallback(chosenCities)
            }
        })
        holder.itemView.findViewById<CheckBox>(R.id.cityCheckBox).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (chosenCities.contains(cityItem)) {
                    chosenCities.remove(cityItem)
                } else {
                    chosenCities.add(cityItem)
                }
                callbackInterface.passDataCallback(chosenCities)
            }
        })
    }

    /**
     * Only swaps the reference. The adapter does not notify itself, so the caller must refresh it
     * for the new list to show.
     */
    fun setItems(cities: ArrayList<VkCity>){
        this.cities = cities
    }
    fun setChosenItems(cities: ArrayList<VkCity>){
        this.chosenCities = cities;
    }

    class VkCityHolder(v: View) : RecyclerView.ViewHolder(v){
        private var view: View = v
        private var cityItem: VkCity? = null

        fun bindCityData(vkCity: VkCity, chosenCities: List<VkCity>) {
            val cityCheckBox = view.findViewById<CheckBox>(R.id.cityCheckBox)
            cityCheckBox.isChecked = chosenCities.contains(vkCity)
            this.cityItem = vkCity
            view.findViewById<TextView>(R.id.cityName).text = vkCity.cityFullName
        }

    }

    interface CallbackInterface {
        fun passDataCallback(data: ArrayList<VkCity>)
    }

}
