/*
 * A numeric keypad view that types digits into a bound EditableView and, through a toggleable
 * panel, runs a simple left-to-right calculator on the amount shown there. bind must be called
 * once after inflation: it looks up the buttons, attaches the click handlers and stores the host,
 * and the other methods use those fields. Digit, decimal and backspace handlers edit the host
 * text. Operator handlers go through applyOperation, which folds the host amount into accumulator
 * under the pending operator and writes the result back to the host. showExpression mirrors the
 * running state in expressionView, and hiding the panel resets the calculator.
 */
package com.jalralio.accountbook.views;

import app.res.ColorIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.ui.views.EditableView;
import app.util.AppUtils;
import app.util.Analytics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;

public class VNumpad  extends LinearLayout {
	/**
	 * None means no operator is waiting; Result marks the equals key and is cleared again within
	 * the same applyOperation call.
	 */
	private enum Operation {
		None,
		Plus, Minus, Multiply, Divide, Result
	}
	/**
	 * Static, so it is shared by every instance and the 15-digit fraction limit set in bind
	 * applies to all numpads; only the expression line uses it.
	 */
	private static NumberFormat numberFormat = NumberFormat.getNumberInstance();

	/**
	 * Receives all typed text and supplies the calculator's current amount; null until bind runs.
	 */
	public EditableView amountHost=null;
	/**
	 * Operator to apply between accumulator and the next amount taken from the host.
	 */
	private Operation pendingOperation = Operation.None;
	
	Button digit0Button=null, digit1Button=null, digit2Button=null, digit3Button=null, digit4Button=null, digit5Button=null, digit6Button=null, digit7Button=null, digit8Button=null, digit9Button=null;
	Button decimalButton=null;
	ImageButton backspaceButton = null;
	
	ImageButton calculatorToggleButton=null;
	Button clearButton=null;
	
	private LinearLayout panel=null;
	private TextView expressionView=null;
	
	private ImageButton addButton=null;
	private ImageButton subtractButton=null;
	private ImageButton multiplyButton=null;
	private ImageButton divideButton=null;
	private ImageButton equalsButton=null;
	
	/**
	 * Left operand and running total; while it is 0, showExpression keeps the expression line
	 * blank.
	 */
	private double accumulator = 0d;
	// Set after an operator is applied: the next digit starts a new number
	private boolean awaitingInput = false;
	
    public VNumpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(LayoutIds.view_numpad,this, true);
    }
    
    //*** Properties *** 
    private double getAmount() {
    	try {
    		return AppUtils.parseNumber(getAmountText());
    	}
    	catch(Exception e) {
    		return 0d;
    	}
    }
    
    private String getAmountText() {
    	return amountHost.getTextValue();
    }
    
    //*** Handlers *** 
    
    private void inputDigit(int i) {
    	// After an operator the host still shows the result, so the first digit replaces it
    	// instead of appending; after 5 + the field reads 5, and pressing 3 makes it 3, not 53.
    	if (awaitingInput) {
    		awaitingInput = false;
    		setAmountText("" + AppUtils.formatInt(i));
    	}
    	else
    		setAmountText(getAmountText() + AppUtils.formatInt(i));
    	
		showExpression(accumulator, pendingOperation, getAmount());
    }

    /**
     * Only the magnitude of the field is used, and a zero or unparsable amount makes the press a
     * no-op, which also keeps Divide from dividing by zero. Worked case: type 5 and press plus,
     * and with no pending operator accumulator becomes 5, the expression reads 5 + and
     * awaitingInput turns on; type 3 and press equals, and 8 is written to the field, then Result
     * resets accumulator and the pending operator.
     */
    private void applyOperation(Operation operation) {
    	double amount = getAmount();
    	
		amount = Math.abs(amount);
    	if (amount>0) {
    		switch(pendingOperation) {
    		case None: 	accumulator = amount; pendingOperation = operation; break;
    		// While awaitingInput is set no new number was typed, so a second operator key only
    		// replaces the pending operator without recomputing.
    		case Plus:	if (!awaitingInput) accumulator += amount; pendingOperation = operation; break;
    		// Stores the absolute difference, so the running total never goes negative: 3 - 5
    		// gives 2.
    		case Minus: if (!awaitingInput) accumulator = Math.abs(accumulator-amount); pendingOperation = operation; break;
    		case Multiply: if (!awaitingInput) accumulator *= amount; pendingOperation = operation; break;
    		case Divide: if (!awaitingInput) accumulator /= amount; pendingOperation = operation; break;
    		case Result: pendingOperation = Operation.None; break;
    		}

    		// The field shows the running total after every operator, so the user can keep
    		// calculating or keep the result as the amount.
    		setAmountText(AppUtils.formatPlain(Math.abs(accumulator)));
    		// The right operand is shown only when awaitingInput was already set before this
    		// press; otherwise the expression ends at the operator.
    		showExpression(accumulator, operation, awaitingInput ? amount : 0d);
    		
    		// Arithmetic operators keep accumulator and wait for the next number; equals clears
    		// the state so the value in the field becomes a plain amount again.
    		switch(operation) {
    		case None: accumulator = 0d; pendingOperation = Operation.None; awaitingInput = false; break;
    		case Plus : awaitingInput = true; break;
    		case Minus: awaitingInput = true; break;
    		case Multiply: awaitingInput = true; break;
    		case Divide: awaitingInput = true; break;
    		case Result: accumulator = 0f; pendingOperation = Operation.None; awaitingInput = false; break;
    		}
    	}
    }

    /**
     * Blanks the line when accumulator is 0 or the operator is None or Result, and omits a zero
     * right operand, so 5 with Plus and 0 renders as 5 + .
     */
    private void showExpression(double accumulator, Operation operation, double amount) {
    	if (accumulator==0d) expressionView.setText("");
    	else {
    		String operationText="";
    		switch(operation) {
    		case Plus: operationText=" + "; break;
    		case Minus: operationText=" - "; break;
    		case Multiply: operationText=" \u00d7 "; break;
    		case Divide: operationText=" \u00f7 "; break;
    		}
    		
    		if (!AppUtils.isEmpty(operationText)) {
    			String expression = numberFormat.format(accumulator) + operationText + (amount==0d ? "" : numberFormat.format(amount));
    			expressionView.setText(expression);
    		}
    		else expressionView.setText("");
    	}
    }
    
    private void setAmountText(String text) {
    	amountHost.setTextValue(text);
    }
    
    //*** Methods ***
    public void clear() {
    	pendingOperation = Operation.None;
    	accumulator = 0f;
    	showExpression(0d, pendingOperation, 0d);
    }
    
    //*** Handler ***
    public void bind(EditableView hostView) {
    	amountHost = hostView;
    	
    	digit0Button = (Button)findViewById(ResourceIds.numpad_digit0);
		digit1Button = (Button)findViewById(ResourceIds.numpad_digit1);
		digit2Button = (Button)findViewById(ResourceIds.numpad_digit2);
		digit3Button = (Button)findViewById(ResourceIds.numpad_digit3);
		digit4Button = (Button)findViewById(ResourceIds.numpad_digit4);
		digit5Button = (Button)findViewById(ResourceIds.numpad_digit5);
		digit6Button = (Button)findViewById(ResourceIds.numpad_digit6);
		digit7Button = (Button)findViewById(ResourceIds.numpad_digit7);
		digit8Button = (Button)findViewById(ResourceIds.numpad_digit8);
		digit9Button = (Button)findViewById(ResourceIds.numpad_digit9);
		
		digit0Button = (Button)findViewById(ResourceIds.numpad_digit0);
		decimalButton = (Button)findViewById(ResourceIds.numpad_decimal);
		// Labels the key with the same separator the decimal handler inserts and checks for.
		decimalButton.setText("" + AppUtils.getDecimalSeparator2());
		backspaceButton = (ImageButton)findViewById(ResourceIds.numpad_backspace);
		
		calculatorToggleButton = (ImageButton)findViewById(ResourceIds.numpad_calculator_toggle);
		clearButton = (Button)findViewById(ResourceIds.numpad_clear);
		
		panel = (LinearLayout)findViewById(ResourceIds.numpad_calculator_panel);
		expressionView = (TextView)findViewById(ResourceIds.numpad_expression);
		
		addButton = (ImageButton)findViewById(ResourceIds.numpad_plus);
		subtractButton = (ImageButton)findViewById(ResourceIds.numpad_minus);
		multiplyButton = (ImageButton)findViewById(ResourceIds.numpad_multiply);
		divideButton = (ImageButton)findViewById(ResourceIds.numpad_divide);
		equalsButton = (ImageButton)findViewById(ResourceIds.numpad_equals);
		
		digit0Button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { inputDigit(0); }});
		digit1Button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { inputDigit(1); }});
		digit2Button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { inputDigit(2); }});
		digit3Button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { inputDigit(3); }});
		digit4Button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { inputDigit(4); }});
		digit5Button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { inputDigit(5); }});
		digit6Button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { inputDigit(6); }});
		digit7Button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { inputDigit(7); }});
		digit8Button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { inputDigit(8); }});
		digit9Button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { inputDigit(9); }});
		
		decimalButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { 
	    	// Adds at most one separator; after an operator it starts a new number, and an empty
	    	// field becomes 0 first, so pressing it on a blank field gives 0 followed by the
	    	// separator.
	    	String word = getAmountText();
	    	if (awaitingInput) {
	    		awaitingInput = false;
	    		word="";
	    	}
	    	if (word==null) return;
	    	if (word.contains("" + AppUtils.getDecimalSeparator2())) return;
	    	if (word.length()==0) word = "0";
	    	setAmountText(word + AppUtils.getDecimalSeparator2());
		}});
		backspaceButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { 
			// Right after an operator the field holds the result, so backspace wipes it whole and
			// returns before the expression is refreshed.
			if (awaitingInput) {
				awaitingInput=false;
				setAmountText("");
				return;
			}
	    	String word = getAmountText();
	    	// Guards the substring call, which would throw on an empty string.
	    	if (!AppUtils.isEmpty(word))
	    		setAmountText(word.substring(0, word.length()-1));
	    	
			showExpression(accumulator, pendingOperation, getAmount());
		}});
		
		addButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { 
			applyOperation(Operation.Plus);
			Analytics.logEventWithParams("Form", "action:calculate-plus");
		}});
		subtractButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { 
			applyOperation(Operation.Minus); 
			Analytics.logEventWithParams("Form", "action:calculate-min");
		}});
		multiplyButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { 
			applyOperation(Operation.Multiply); 
			Analytics.logEventWithParams("Form", "action:calculate-multiply");
		}});
		divideButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { 
			applyOperation(Operation.Divide);
			Analytics.logEventWithParams("Form", "action:calculate-divide");
		}});
		equalsButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { 
			applyOperation(Operation.Result); 
			Analytics.logEventWithParams("Form", "action:calculate-equals");
		}});
		calculatorToggleButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { 
			togglePanel(); 
			Analytics.logEventWithParams("Form", "action:calculator-toggle");
		}});
		clearButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { 
			clear();
			setAmountText("");
		}});
		
		// Hidden until the calculator panel is shown; INVISIBLE keeps its layout space so the keys
		// do not shift.
		clearButton.setVisibility(View.INVISIBLE);
		numberFormat.setMaximumFractionDigits(15);
    }
    
    public boolean isPanelVisible() {
    	return panel.getVisibility() == View.VISIBLE;
    }
    
    public void hidePanel() {
    	setPanelVisible(false);
    }
    
    /**
     * Hides the panel and resets the calculator, so a half-entered calculation does not survive
     * reopening.
     */
    public void collapsePanel() {
    	panel.setVisibility(View.GONE);
    	clear();
    }
    
    /**
     * Tints the toggle key to match the state; showing the panel also makes the whole numpad
     * visible, while hiding goes through collapsePanel and so discards any pending calculation.
     */
    public void setPanelVisible(Boolean visible) {
		calculatorToggleButton.setColorFilter(visible ? AppUtils.getColor(amountHost.getActivity(), ColorIds.calculator_on)
											: AppUtils.getColor(amountHost.getActivity(), ColorIds.calculator_off));
    	if (visible) {
    		panel.setVisibility(View.VISIBLE);
    		setVisibility(View.VISIBLE);
    		clearButton.setVisibility(View.VISIBLE);
    	}
    	else {
    		panel.setVisibility(View.GONE);
    		clearButton.setVisibility(View.INVISIBLE);
    		collapsePanel();
    	}
    }
    
    public void setNumpadVisible(Boolean visible) {
    	if (visible)
    		this.setVisibility(View.VISIBLE);
    	else
    		this.setVisibility(View.GONE);
    }
    
    public void togglePanel() {
		boolean visible=isPanelVisible();
    	// Logs the feature event only when the panel is being opened, not when it is closed.
    	if (!visible) Analytics.logEventWithParams("Feature", "feature:form-calculator-show");
		setPanelVisible(!visible);
    }
}
