package com.belvovio.ddna.controller.utils

import android.location.Address

class AddressFormatterImpl: AddressFormatter {

    /*
    *  {
    *       "FeatureName": null,
    *       "AdminArea": "Lombardy",
    *       "SubAdminArea": "Milan",
    *       "Locality": "MI",
    *       "SubLocality": null,
    *       "Country": "Italy",
    *       "CountryCode": "IT",
    *       "CountryName": "Italy",
    *       "Phone": null,
    *       "Url": null
    *  },
    *  */


    override fun format(address: Address): List<String> {

        // Always exactly two entries in this order: locality (feature name when locality is null),
        // then country name.
        return arrayOf(
            address.locality ?: address.featureName,
            address.countryName
        ).asList()

    }
}
