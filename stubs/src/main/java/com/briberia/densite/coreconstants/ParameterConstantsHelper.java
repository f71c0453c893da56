// Stand-in for the platform's ParameterConstantsHelper: a class that card services ship to their clients.
package com.briberia.densite.coreconstants;

public class ParameterConstantsHelper {
}
