package com.briberia.feature.api.ui;

/* synthetic */class PanelFeature$1 {
}
