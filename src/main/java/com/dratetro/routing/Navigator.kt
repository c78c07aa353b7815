package com.dratetro.routing
