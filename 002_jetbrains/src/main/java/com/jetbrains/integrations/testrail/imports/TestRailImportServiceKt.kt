package com.jetbrains.integrations.testrail.imports
