package com.fentato.phone.data.api

/** Read-only source of the device identity id. */
interface DeviceIdentityHolder { val id: String }
