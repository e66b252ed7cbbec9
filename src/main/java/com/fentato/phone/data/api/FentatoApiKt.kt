package com.fentato.phone.data.api

/**
 * Same media type string as the one FentatoApi.asJsonBody and the refresh call attach to JSON
 * bodies.
 */
private const val JSON_MEDIA = "application/json; charset=utf-8"
