package com.torrofen.printhand.ui;

import print.session.PrintSession;

import android.content.Context;
import android.os.Bundle;

import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintCapabilities;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.hammermill.premium.R;

import print.layout.BasePrintDocument;
import print.layout.ColorsAndTextSection;
import print.layout.PageLayout;

import app.util2.PrinterLabelsKt;

public class ActivityPreviewTest extends PrintPreviewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iconRes = R.drawable.print_layout_settings;
        documentName = getString(R.string.print_test);
        PageLayout colorsAndTextSection = new ColorsAndTextSection(getApplication(), getSource());

        PrintCapabilities capabilities = ((App)getApplication()).getPrintHand();

        // margin
        switch (capabilities.getMargin()) {
            case "1_4":
                colorsAndTextSection.getMarginOption().select("margin_quarter");
                break;

            case "1_3":
                colorsAndTextSection.getMarginOption().select("margin_third");
                break;

            case "1_2":
                colorsAndTextSection.getMarginOption().select("margin_half");
                break;

            case "0":
                colorsAndTextSection.getMarginOption().select("margin_zero");
                break;

            default:
                colorsAndTextSection.getMarginOption().select("margin_zero");
                break;
        }

        setPrintJob(colorsAndTextSection);
    }

    @Override
    protected void onSettingsApplied(PrintSession printSession, List<PaperGroup> paperSettings, BasePrintDocument printDocument) {
        super.onSettingsApplied(printSession, paperSettings, printDocument);

        if ((printSession != null) && (paperSettings != null) && (printDocument instanceof ColorsAndTextSection)) {
            Map<String, String> textMap = new LinkedHashMap<>();

            textMap.put(PrinterLabelsKt.getPrinterName(printSession, this), PrinterLabelsKt.getPrinterLocation(printSession, this));
            if ((printSession.getPrinterInfo() != null) && printSession.canPrintDirectly()) {
                textMap.put(getString(R.string.manufacturer_and_model), printSession.getPrinterInfo().getValue());
            }
            if ((printSession.getConnection() != null) && printSession.isNetwork()) {
                textMap.put(getString(R.string.connection_with_printer), printSession.getConnection().name);
            }
            for (PaperGroup paperGroup : paperSettings) {
                textMap.put(PrinterLabelsKt.getOptionTitle(paperGroup.paper, this), PrinterLabelsKt.getOptionLabel(paperGroup.paper, this));
            }

            ((ColorsAndTextSection)printDocument).setTextMap(textMap);
        }
    }

    public static void start(Context context, String printJobName, PrintSession printSession) {
        if (printSession != null) {
            ((App)context.getApplicationContext()).getPrintService().setDefaultPrinter(printSession);
        }
        context.startActivity(createLaunchIntent(context, ActivityPreviewTest.class, printJobName));
    }
}
