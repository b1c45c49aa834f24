package com.example.ui.model
