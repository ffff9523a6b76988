package com.jetbrains.integrations.testrail.model
