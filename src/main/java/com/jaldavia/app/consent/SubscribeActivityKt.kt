package com.jaldavia.app.consent
