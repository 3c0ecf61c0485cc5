package com.belvovio.ddna.controller.utils

import android.location.Address

class AddressFormatterNewAlgoImpl: AddressFormatter {

    /*
    *
    *  {
        "FeatureName": null,
        "AdminArea": "Florence",
        "SubAdminArea": null,
        "Locality": "FI",
        "SubLocality": null,
        "Country": "Italy",
        "CountryCode": "IT",
        "CountryName": "Italy",
        "Phone": null,
        "Url": null
        }
    *  */


        override fun format(address: Address): List<String> {

            // Built country-last: each more specific name is inserted at index 0.
            val placesList = mutableListOf<String>()

            val country = address.countryName     // -> Italy
            val locality = address.locality       // -> FI
            val featureName = address.featureName // in specific cases this could be an useful shop or building name

            //first take the country, if present
            country?.let { placesList.add(it) }

            //then, if locality is present, we must add it at the beginning of the list. We have to take care to not set it again if is a duplicate of the country
            if(placesList.size > 0 && locality != null && !locality.equals(country, true))
                // Locality is added only when a country was found, so no country gives an empty
                // list.
                placesList.add(0, locality)

            //then, if featureName is present, we must add it at the beginning of the list. We have to take care to not set it again if is a duplicate of the country
            if(placesList.size == 1 && featureName != null && !featureName.equals(country, true))
                // Size 1 means locality was skipped, so feature name is only its fallback: [FI,
                // Italy] or [shop, Italy].
                placesList.add(0, featureName)

            return placesList
        }


}
