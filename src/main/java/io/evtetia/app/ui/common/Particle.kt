package io.evtetia.app.ui.common
