package com.jaldavia.app.util
