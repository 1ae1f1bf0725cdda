package com.zenribex.ui.screens

// Formats one basal segment as "time=value"
internal val formatBasalSegment: (BasalSegment) -> CharSequence = { "${it.time}=${it.value}" }
